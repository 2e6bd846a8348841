// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plug-ins implement this and are found with java.util.ServiceLoader; register() records the
 * plug-in's converter class name under its keyword, where the host looks converters up.
 */
public interface BwmPluginRegisterSupervisor {

    Map<String, String> REGISTRY = new ConcurrentHashMap<>();

    String keyword();

    void register();

    static void register(String keyword, String className) {
        REGISTRY.put(keyword, className);
    }
}
