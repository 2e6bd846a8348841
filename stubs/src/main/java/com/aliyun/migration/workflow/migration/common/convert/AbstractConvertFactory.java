// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

public abstract class AbstractConvertFactory {

    public abstract AbstractConvert<List<WorkflowNode>> getNodeListConvert(String taskTypeStr, TaskContext taskContext,
        Workflow workflow);
}
