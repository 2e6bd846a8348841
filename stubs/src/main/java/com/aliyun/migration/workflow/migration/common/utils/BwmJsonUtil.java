// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSON;

public class BwmJsonUtil {

    /**
     * A copy made through JSON; null when that fails.
     */
    public static <T> T deepCopy(T source, Class<T> clazz) {
        try {
            return JSON.parseObject(JSON.toJSONString(source), clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
