// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.utils;

public class BwmCommonUtil {

    /**
     * The text with each character that is not a letter, digit or underscore turned into "_".
     */
    public static String nameDwStandard(String name) {
        return name.replaceAll("[^\\p{L}\\p{Nd}_]", "_");
    }
}
