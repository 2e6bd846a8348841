// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;

/**
 * Converts every workflow of the package the host hands over: each workflow's nodes are grouped by
 * node type in first-seen order, each group goes through the factory's converter for that type,
 * and the returned lists together replace the workflow's nodes.
 */
public abstract class DataworksMxConverter {

    @Setter
    protected TaskContext taskContext;

    public abstract AbstractConvertFactory getConvertFactory();

    public WorkflowProjectPackage convertSelf() {
        WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
        AbstractConvertFactory convertFactory = getConvertFactory();
        for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
            Map<String, List<WorkflowNode>> groups = new LinkedHashMap<>();
            for (WorkflowNode node : workflow.getWorkflowNodes()) {
                groups.computeIfAbsent(node.getNodeType(), type -> new ArrayList<>()).add(node);
            }
            List<WorkflowNode> converted = new ArrayList<>();
            groups.forEach((type, group) ->
                converted.addAll(convertFactory.getNodeListConvert(type, taskContext, workflow).convert(group)));
            workflow.setWorkflowNodes(converted);
        }
        return workflowProjectPackage;
    }
}
