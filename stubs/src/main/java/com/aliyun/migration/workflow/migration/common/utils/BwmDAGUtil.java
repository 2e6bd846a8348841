// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class BwmDAGUtil {

    /**
     * Ids of the workflow's nodes that no relation leads to, in node order.
     */
    public static List<String> findHeadNodeIds(Workflow workflow) {
        return nodeIdsOutside(workflow, RelationPackage::getTo);
    }

    /**
     * Ids of the workflow's nodes that no relation leaves, in node order.
     */
    public static List<String> findTailNodeIds(Workflow workflow) {
        return nodeIdsOutside(workflow, RelationPackage::getFrom);
    }

    private static List<String> nodeIdsOutside(Workflow workflow, Function<RelationPackage, String> end) {
        Set<String> linked = Optional.ofNullable(workflow.getNodeRelations()).orElse(List.of()).stream()
            .map(end).filter(Objects::nonNull).collect(Collectors.toSet());
        return Optional.ofNullable(workflow.getWorkflowNodes()).orElse(List.of()).stream()
            .map(WorkflowNode::getNodeId).filter(id -> !linked.contains(id)).toList();
    }
}
