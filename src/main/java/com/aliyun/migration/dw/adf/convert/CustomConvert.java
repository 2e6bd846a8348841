/*
 * Pass-through converter that the factory returns for activity types without their own case.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

public class CustomConvert extends DefaultAdfNodeConvert {

    public CustomConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        return workflowNodes;
    }
}
