// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.types;

public enum CodeModeType {
    WIZARD("wizard");

    private final String value;

    CodeModeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
