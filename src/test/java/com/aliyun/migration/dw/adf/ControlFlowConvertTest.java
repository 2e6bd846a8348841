/*
 * Tests that build workflow "w1", convert it, then compare node ids, relation sets written as
 * "from>to", node types and scripts. Links to sub-workflows come from custom properties:
 * logicWorkflowId, logicIfTrueWorkflowId and logicWorkflowIdJSON. When those are absent, or the
 * script does not parse, the node keeps its script and relations and only its type changes.
 */
package com.aliyun.migration.dw.adf;

import static com.aliyun.migration.dw.adf.AdfTestSupport.act;
import static com.aliyun.migration.dw.adf.AdfTestSupport.convert;
import static com.aliyun.migration.dw.adf.AdfTestSupport.find;
import static com.aliyun.migration.dw.adf.AdfTestSupport.node;
import static com.aliyun.migration.dw.adf.AdfTestSupport.q;
import static com.aliyun.migration.dw.adf.AdfTestSupport.rel;
import static com.aliyun.migration.dw.adf.AdfTestSupport.workflow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * ForEach, IfCondition, Switch and Until, which add nodes, rewire relations or reach into
 * sub-workflows.
 */
class ControlFlowConvertTest {

    private static final String IF = act("If1", "IfCondition", "{'expression':{'value':'@x','type':'Expression'}}");

    /**
     * The case value "a b" contains a space so the test can check how it becomes part of a node
     * id.
     */
    private static final String SWITCH = act("Sw", "Switch", "{'on':{'value':'@v','type':'Expression'},"
        + "'cases':[{'value':'a b','activities':[]}]}");

    private static final String UNTIL = act("U1", "Until", "{'expression':{'value':'@done','type':'Expression'}}");

    /**
     * Collected into a set, so relation order is ignored and duplicate relations collapse into
     * one.
     */
    private static Set<String> edges(Workflow workflow) {
        return workflow.getNodeRelations().stream().map(x -> x.getFrom() + ">" + x.getTo()).collect(Collectors.toSet());
    }

    /**
     * Kept as an ordered list because tests check where new nodes are inserted.
     */
    private static List<String> ids(Workflow workflow) {
        return workflow.getWorkflowNodes().stream().map(WorkflowNode::getNodeId).toList();
    }

    @Test
    void forEachTraversesItsBodyWorkflow() {
        String script = act("F1", "ForEach", "{'items':{'value':'@a','type':'Expression'},'activities':[]}");
        // Only F1 names a body workflow, so only F1's script is replaced by the sub-workflow id.
        // F2 keeps its activity JSON.
        Workflow converted = convert(node("F1", "ForEach", script, "logicWorkflowId", "body"),
            node("F2", "ForEach", script));

        assertEquals("CONTROLLER_TRAVERSE", find(converted, "F1").getNodeType());
        assertEquals("body", find(converted, "F1").getScript());
        assertEquals(script, find(converted, "F2").getScript());
    }

    @Test
    void ifConditionBranchesToSubProcessesJoinedAfterwards() {
        // Only the true sub-workflow is given, so the false branch is expected as a VIRTUAL node
        // rather than a SUB_PROCESS.
        Workflow converted = convert(List.of(), workflow("w1", "Main",
            List.of(node("If1", "IfCondition", IF, "logicIfTrueWorkflowId", "wt"), node("B", "Container", "{}")),
            rel("If1", "B"))).getWorkflowList().get(0);

        // The original If1>B edge is gone. If1 fans out to the two branch nodes, they meet at
        // If1_join, and the join takes over the edge to B.
        assertEquals(Set.of("If1>If1_true", "If1>If1_false", "If1_true>If1_join", "If1_false>If1_join", "If1_join>B"),
            edges(converted));
        assertEquals("CONTROLLER_BRANCH", find(converted, "If1").getNodeType());
        assertEquals("SUB_PROCESS", find(converted, "If1_true").getNodeType());
        assertEquals("wt", find(converted, "If1_true").getScript());
        assertEquals("VIRTUAL", find(converted, "If1_false").getNodeType());
        assertEquals("CONTROLLER_JOIN", find(converted, "If1_join").getNodeType());
        // The branch script is a JSON array with one entry per branch, true first. Each entry
        // holds a condition JSON string and a nodeoutput of the form "proj.<branch node>_out".
        JSONArray branches = JSONArray.parseArray(find(converted, "If1").getScript());
        assertEquals(List.of("proj.If1_true_out", "proj.If1_false_out"),
            branches.toList(JSONObject.class).stream().map(x -> x.getString("nodeoutput")).toList());
        assertEquals("@x", JSONObject.parseObject(branches.getJSONObject(0).getString("condition")).getString("value"));
        // The false condition wraps the expression without its leading "@": "@x" becomes
        // "@not(x)".
        assertEquals("@not(x)", JSONObject.parseObject(branches.getJSONObject(1).getString("condition")).getString("value"));
        // The join lists the same branch outputs in the same true, false order as the branch
        // script.
        assertEquals(List.of("proj.If1_true_out", "proj.If1_false_out"), JSONObject.parseObject(
            find(converted, "If1_join").getScript()).getJSONArray("branchList").toList(JSONObject.class).stream()
            .map(x -> x.getString("node")).toList());
    }

    @Test
    void switchBranchesToOneSubProcessPerCaseAndTheDefault() {
        // logicWorkflowIdJSON maps each case value to its sub-workflow id. The key
        // "logicWorkflowIdDefault" names the default branch's sub-workflow.
        Workflow converted = convert(List.of(), workflow("w1", "Main", List.of(node("Sw", "Switch", SWITCH,
                "logicWorkflowIdJSON", Map.of("a b", "wa", "logicWorkflowIdDefault", "wd")), node("B", "Container", "{}")),
            rel("Sw", "B"))).getWorkflowList().get(0);

        // New nodes go ahead of the original ones: the join first, then the default branch, then
        // the case branch. The space in case value "a b" becomes an underscore in the id "Sw_a_b".
        assertEquals(List.of("Sw_join", "Sw_logicWorkflowIdDefault", "Sw_a_b", "Sw", "B"), ids(converted));
        assertEquals(Set.of("Sw>Sw_logicWorkflowIdDefault", "Sw_logicWorkflowIdDefault>Sw_join", "Sw>Sw_a_b",
            "Sw_a_b>Sw_join", "Sw_join>B"), edges(converted));
        assertEquals("wa", find(converted, "Sw_a_b").getScript());
        assertEquals("wd", find(converted, "Sw_logicWorkflowIdDefault").getScript());
        // Each condition keeps the raw case value with its space, while its nodeoutput uses the
        // underscored node id. The default's condition is the literal "logicWorkflowIdDefault".
        assertEquals(JSONArray.parseArray(q("[{'condition':'logicWorkflowIdDefault',"
            + "'nodeoutput':'proj.Sw_logicWorkflowIdDefault_out'},{'condition':'a b','nodeoutput':'proj.Sw_a_b_out'}]")),
            JSONArray.parseArray(find(converted, "Sw").getScript()));
        assertEquals("CONTROLLER_BRANCH", find(converted, "Sw").getNodeType());
        assertEquals("CONTROLLER_JOIN", find(converted, "Sw_join").getNodeType());

        // The map has no default entry, yet the expected edges still include a default branch.
        Workflow alone = workflow("w1", "Main",
            List.of(node("Sw", "Switch", SWITCH, "logicWorkflowIdJSON", Map.of("a b", "wa"))));
        // A null relation list checks that conversion can start from no list. The assertion reads
        // the object it passed in because the relations are written in place.
        alone.setNodeRelations(null);
        convert(List.of(), alone);
        assertEquals(Set.of("Sw>Sw_logicWorkflowIdDefault", "Sw_logicWorkflowIdDefault>Sw_join", "Sw>Sw_a_b", "Sw_a_b>Sw_join"),
            edges(alone));
    }

    @Test
    void untilLoopsOverItsBodyAndHandsTheExpressionToItsCycleEnd() {
        // The Until body is a separate workflow whose id "body" matches U1's logicWorkflowId. Its
        // CONTROLLER_CYCLE_END node is what receives the loop expression.
        Workflow body = workflow("body", "Body", List.of(node("End", "CONTROLLER_CYCLE_END", "")));
        Workflow main = workflow("w1", "Main", List.of(node("U1", "Until", UNTIL, "logicWorkflowId", "body")));
        convert(List.of(), main, body);

        assertEquals("CONTROLLER_CYCLE", find(main, "U1").getNodeType());
        assertEquals("body", find(main, "U1").getScript());
        // The cycle end's script becomes the expression object, so its value is "@done" from U1's
        // typeProperties.
        assertEquals("@done", JSONObject.parseObject(find(body, "End").getScript()).getString("value"));
    }

    @Test
    void controlNodesWithoutTheirSubWorkflowsAreKeptWithTheirScripts() {
        // If1 has no custom properties, and Sw and U1 carry only an unrelated "other" key, so none
        // of them finds a sub-workflow.
        Workflow converted = convert(List.of(), workflow("w1", "Main",
            List.of(node("If1", "IfCondition", IF), node("Sw", "Switch", SWITCH, "other", "x"),
                node("U1", "Until", UNTIL, "other", "x"), node("B", "Container", "{}")),
            rel("If1", "B"), rel("Sw", "B"))).getWorkflowList().get(0);

        assertEquals(List.of("If1", "Sw", "U1", "B"), ids(converted));
        // No branch, join or loop structure is added, so the relation list is unchanged.
        assertEquals(List.of(rel("If1", "B"), rel("Sw", "B")), converted.getNodeRelations());
        List<WorkflowNode> kept = converted.getWorkflowNodes().subList(0, 3);
        assertEquals(List.of("CONTROLLER_BRANCH", "CONTROLLER_BRANCH", "CONTROLLER_CYCLE"),
            kept.stream().map(WorkflowNode::getNodeType).toList());
        // The scripts stay exactly the constants passed in.
        assertEquals(List.of(IF, SWITCH, UNTIL), kept.stream().map(WorkflowNode::getScript).toList());
    }

    @Test
    void unparsableIfConditionIsKeptAsABranchWithItsScript() {
        // "oops" is not JSON, so the true sub-workflow id is present but no branches are built.
        Workflow converted = convert(node("If1", "IfCondition", "oops", "logicIfTrueWorkflowId", "wt"));

        assertEquals(List.of("If1"), ids(converted));
        assertEquals("CONTROLLER_BRANCH", find(converted, "If1").getNodeType());
        assertEquals("oops", find(converted, "If1").getScript());
    }
}
