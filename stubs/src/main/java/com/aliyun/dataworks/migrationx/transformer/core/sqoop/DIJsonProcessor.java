// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.migrationx.transformer.core.sqoop;

import com.alibaba.fastjson2.JSONObject;

/**
 * Edits a data-integration job JSON by dotted paths.
 */
public class DIJsonProcessor {

    private final JSONObject json;

    private DIJsonProcessor(JSONObject json) {
        this.json = json;
    }

    public static DIJsonProcessor from(String json) {
        return new DIJsonProcessor(JSONObject.parseObject(json));
    }

    /**
     * Sets the value at a dotted path such as "extend.mode", making the objects along it where
     * they are missing.
     */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        JSONObject current = json;
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject next = current.getJSONObject(keys[i]);
            if (next == null) {
                next = new JSONObject();
                current.put(keys[i], next);
            }
            current = next;
        }
        current.put(keys[keys.length - 1], value);
    }

    public String toJSON() {
        return json.toJSONString();
    }
}
