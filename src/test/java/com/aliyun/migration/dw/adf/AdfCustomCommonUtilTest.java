/*
 * Checks the helper that closes a workflow graph with virtual start and end nodes, and its id
 * helpers. The diamond workflow has two heads (a and b) that both feed one tail (c). So a start
 * node must gain two relations and an end node one. Calling each adder a second time checks that
 * it returns the node it already added, without adding nodes or relations.
 */
package com.aliyun.migration.dw.adf;

import static com.aliyun.migration.dw.adf.AdfTestSupport.node;
import static com.aliyun.migration.dw.adf.AdfTestSupport.rel;
import static com.aliyun.migration.dw.adf.AdfTestSupport.workflow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.aliyun.migration.dw.adf.tools.AdfCustomCommonUtil;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdfCustomCommonUtilTest {

    /**
     * Nodes a and b have no incoming relations and c has no outgoing one, so there are two heads
     * and one tail. All three belong to workflow "w1" through the node helper.
     */
    private static Workflow diamond() {
        return workflow("w1", "Main", List.of(node("a", "Wait", ""), node("b", "Wait", ""), node("c", "Wait", "")),
            rel("a", "c"), rel("b", "c"));
    }

    @Test
    void addHeadNodeLinksAVirtualStartToEveryHeadOnce() {
        Workflow workflow = diamond();
        // The head's id comes from workflow id "w1" plus the suffix "_custom_start". Its name is
        // workflow name "Main" plus the same suffix.
        WorkflowNode head = AdfCustomCommonUtil.addHeadNode(workflow);

        assertEquals("VIRTUAL", head.getNodeType());
        assertEquals("Main_custom_start", head.getNodeName());
        assertEquals(AdfCustomCommonUtil.generatorActivityId("w1", "_custom_start"), head.getNodeId());
        // The existing relations keep their place, and the head's relations are appended in head
        // order, a before b.
        assertEquals(List.of(rel("a", "c"), rel("b", "c"), rel(head.getNodeId(), "a"), rel(head.getNodeId(), "b")),
            workflow.getNodeRelations());
        // The second call finds the head already present, so it must not add a second start node
        // or repeat the relations.
        assertSame(head, AdfCustomCommonUtil.addHeadNode(workflow));
        // Three original nodes plus the one head.
        assertEquals(4, workflow.getWorkflowNodes().size());
        // Two original relations plus one from the head to each of the two heads.
        assertEquals(4, workflow.getNodeRelations().size());
    }

    @Test
    void addTailNodeLinksEveryTailToAVirtualEndOnce() {
        Workflow workflow = diamond();
        WorkflowNode tail = AdfCustomCommonUtil.addTailNode(workflow);

        assertEquals("Main_custom_end", tail.getNodeName());
        // Only c lacks an outgoing relation, so exactly one relation to the end node is appended.
        assertEquals(List.of(rel("a", "c"), rel("b", "c"), rel("c", tail.getNodeId())), workflow.getNodeRelations());
        assertSame(tail, AdfCustomCommonUtil.addTailNode(workflow));
        assertEquals(4, workflow.getWorkflowNodes().size());
    }

    @Test
    void idsAreMd5OfTheJoinedPartsAndShortIdsKeepTenCharacters() {
        // MD5 of "_w1a"
        assertEquals("3dc28b75262e9958eea9b69eb3849614", AdfCustomCommonUtil.generatorActivityId("w1", "a"));
        // An id longer than ten characters is cut to its first ten.
        assertEquals("3dc28b7526", AdfCustomCommonUtil.getShortId("3dc28b75262e9958eea9b69eb3849614"));
        // A value shorter than ten characters comes back unchanged.
        assertEquals("short", AdfCustomCommonUtil.getShortId("short"));
    }
}
