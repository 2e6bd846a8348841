// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.migrationx.transformer.core.sqoop;

public class DIConfigTemplate {

    /**
     * A data-integration job with one reader step, one writer step and an empty "extend" object.
     */
    public static final String DI_CODE_TEMPLATE = "{\"type\":\"job\",\"steps\":["
        + "{\"name\":\"Reader\",\"category\":\"reader\",\"parameter\":{}},"
        + "{\"name\":\"Writer\",\"category\":\"writer\",\"parameter\":{}}],"
        + "\"extend\":{}}";
}
