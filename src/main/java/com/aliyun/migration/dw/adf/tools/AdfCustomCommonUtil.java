/*
 * Helpers for shaping a converted workflow graph: deterministic MD5-based node IDs, one virtual
 * start node linked to every current head node, one virtual end node fed by every current tail
 * node, and ID shortening. The head and tail helpers work out the heads or tails before adding
 * their node, then edit the workflow's node and relation lists in place, creating either list when
 * it is null. Because the virtual node's ID depends only on the workflow ID and a fixed suffix, a
 * repeated call finds it already at the head or tail and returns it instead of adding a second
 * one.
 */
package com.aliyun.migration.dw.adf.tools;

import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmDAGUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmIdValidateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AdfCustomCommonUtil {

    public static String generatorActivityId(String workflowId, String activityName) {
        // StringUtils.join on an array uses no separator, so workflow w1 and name _custom_start
        // hash the text _w1_custom_start; the same inputs always give the same ID.
        return BwmIdValidateUtil.getMD5(StringUtils.join(new String[] {"_", workflowId, activityName}));
    }

    public static WorkflowNode addHeadNode(Workflow workflow) {
        // Heads are found before the start node is added, so the new node is never among them.
        List<String> headNodeIds = BwmDAGUtil.findHeadNodeIds(workflow);

        WorkflowNode headNode = new WorkflowNode();
        headNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL.name());
        String suffix = "_custom_start";

        headNode.setNodeId(AdfCustomCommonUtil.generatorActivityId(workflow.getWorkflowId(), suffix));
        headNode.setNodeName(workflow.getWorkflowName()+suffix);
        // add node
        // if the start node is already a head node, reuse the existing one
        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        if (null == workflowNodes) {
            workflowNodes = new ArrayList<>();
            workflow.setWorkflowNodes(workflowNodes);
        }
        // If the start node's ID is already a head, an earlier call added it; it is looked up in
        // the node list and returned with no new relations.
        Optional<String> first = headNodeIds.stream().filter(x -> x.equals(headNode.getNodeId())).findFirst();
        if (first.isPresent()) {
            Optional<WorkflowNode> existedNode = workflowNodes.stream().filter(x -> x.getNodeId().equals(headNode.getNodeId())).findFirst();
            return existedNode.get();
        }

        workflow.getWorkflowNodes().add(headNode);

        List<RelationPackage> nodeRelations = workflow.getNodeRelations();
        if (null == nodeRelations) {
            nodeRelations = new ArrayList<>();
            workflow.setNodeRelations(nodeRelations);
        }
        // One edge per former head: with heads A and B the result is start to A and start to B.
        // With no heads the node is added unconnected.
        for (String headNodeId : headNodeIds) {
            // headNode -> next head
            nodeRelations.add(RelationPackage.builder()
                    .from(headNode.getNodeId())
                    .to(headNodeId)
                    .reType(RelationPackage.ReType.NODE)
                    .build());
        }
        return headNode;
    }

    public static WorkflowNode addTailNode(Workflow workflow) {
        // Tails are found before the end node is added, so the new node is never among them.
        List<String> tailNodeIds = BwmDAGUtil.findTailNodeIds(workflow);

        WorkflowNode tailNode = new WorkflowNode();
        tailNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL.name());
        String suffix = "_custom_end";
        tailNode.setNodeId(AdfCustomCommonUtil.generatorActivityId(workflow.getWorkflowId(), suffix));
        tailNode.setNodeName(workflow.getWorkflowName()+suffix);

        // add node
        // if the end node is already a tail node, reuse the existing one
        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
        if (null == workflowNodes) {
            workflowNodes = new ArrayList<>();
            workflow.setWorkflowNodes(workflowNodes);
        }
        // If the end node's ID is already a tail, an earlier call added it; the existing node is
        // returned with no new relations.
        Optional<String> first = tailNodeIds.stream().filter(x -> x.equals(tailNode.getNodeId())).findFirst();
        if (first.isPresent()) {
            Optional<WorkflowNode> existedNode = workflowNodes.stream().filter(x -> x.getNodeId().equals(tailNode.getNodeId())).findFirst();
            return existedNode.get();
        }
        workflow.getWorkflowNodes().add(tailNode);



        List<RelationPackage> nodeRelations = workflow.getNodeRelations();
        if (null == nodeRelations) {
            nodeRelations = new ArrayList<>();
            workflow.setNodeRelations(nodeRelations);
        }
        // One edge per former tail: with tails A and B the result is A to end and B to end.
        for (String tailNodeId : tailNodeIds) {
            // tail -> tailNode
            nodeRelations.add(RelationPackage.builder()
                    .from(tailNodeId)
                    .to(tailNode.getNodeId())
                    .reType(RelationPackage.ReType.NODE)
                    .build());
        }
        return tailNode;
    }

    /**
     * get short node id, at most 10 characters
     */
    public static String getShortId(String id) {
        // Longer IDs are cut to their first ten characters, so 0123456789abc becomes 0123456789; a
        // null ID throws NullPointerException.
        if (id.length() > 10) {
            return id.substring(0,10);
        }
        return id;
    }
}
