// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;

import lombok.Data;

@Data
public class Workflow {
    private String workflowId;
    private String workflowName;
    private String projectId;
    private String projectName;
    private List<WorkflowNode> workflowNodes;
    private List<RelationPackage> nodeRelations;
}
