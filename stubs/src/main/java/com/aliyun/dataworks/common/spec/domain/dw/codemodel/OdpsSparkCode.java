// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import java.util.List;

import lombok.Data;

public class OdpsSparkCode {

    /**
     * The JSON script of an ODPS Spark node.
     */
    @Data
    public static class CodeJson {
        private String version;
        private String language;
        private String mainJar;
        private String mainClass;
        private String args;
        private List<String> assistJars;
        private List<String> assistArchives;
        private List<String> archivesName;
        private List<String> configs;
    }
}
