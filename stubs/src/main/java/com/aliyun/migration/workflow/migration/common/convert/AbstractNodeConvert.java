// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

public abstract class AbstractNodeConvert extends AbstractConvert<List<WorkflowNode>> {

    protected TaskContext taskContext;

    protected Workflow workflow;

    public AbstractNodeConvert(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * The output name of a node, "<workflow projectName>.<nodeId>_out".
     */
    protected String getDefaultNodeOutput(String nodeId) {
        return workflow.getProjectName() + "." + nodeId + "_out";
    }
}
