// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.Map;

import lombok.Data;

@Data
public class WorkflowDatasource {
    private String name;
    private String type;
    private Map<String, Object> customProperties;
}
