// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.common.spec.domain.dw.types;

public enum CodeProgramType {
    VIRTUAL;

    public String getName() {
        return name();
    }
}
