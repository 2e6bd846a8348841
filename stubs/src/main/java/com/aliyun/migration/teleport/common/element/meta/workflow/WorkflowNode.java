// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.Map;

import lombok.Data;

@Data
public class WorkflowNode {
    private String nodeId;
    private String nodeName;
    private String nodeType;
    private String script;
    private String workflowId;
    private String workflowName;
    private String projectId;
    private Map<String, Object> customProperties;
    private Map<String, Object> paramMap;
}
