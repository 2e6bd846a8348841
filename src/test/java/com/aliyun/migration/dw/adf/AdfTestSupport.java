/*
 * Fixtures shared by the adapter tests. They build nodes, relations, workflows and datasources
 * with fixed defaults: every node belongs to workflow "w1" and every workflow to project "proj".
 * The project is the prefix the control-flow tests expect in node output names such as
 * "proj.If1_true_out". The convert overloads hand the workflows to the converter. Conversion
 * changes the workflows in place, so tests may read either the returned package or the objects
 * they passed in.
 */
package com.aliyun.migration.dw.adf;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.dw.adf.module.Adf2DwConverter;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds workflow project packages and converts them the way the host does: through
 * Adf2DwConverter.convertSelf with the package in its TaskContext.
 */
class AdfTestSupport {

    /** JSON written with single quotes, for readability. */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    static String act(String name, String type, String typeProperties) {
        // typeProperties is pasted in raw and must already be a JSON object in single-quote form.
        // For example, act("W", "Wait", "{'waitTimeInSeconds':30}") yields
        // {"name":"W","type":"Wait","typeProperties":{"waitTimeInSeconds":30}}.
        return q("{'name':'" + name + "','type':'" + type + "','typeProperties':" + typeProperties + "}");
    }

    /** A node of workflow "w1"; props are custom property key/value pairs. */
    static WorkflowNode node(String id, String type, String script, Object... props) {
        // The node name is set equal to its id.
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(id);
        node.setNodeType(type);
        node.setScript(script);
        node.setWorkflowId("w1");
        // Without props the node's custom properties are left as the node created them.
        if (props.length > 0) {
            Map<String, Object> customProperties = new HashMap<>();
            // Props are read as key, value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException on the last key, and a non-String key fails the cast.
            for (int i = 0; i < props.length; i += 2) {
                customProperties.put((String)props[i], props[i + 1]);
            }
            node.setCustomProperties(customProperties);
        }
        return node;
    }

    static RelationPackage rel(String from, String to) {
        // Every relation built here is a NODE relation.
        return RelationPackage.builder().from(from).to(to).reType(RelationPackage.ReType.NODE).build();
    }

    static Workflow workflow(String id, String name, List<WorkflowNode> nodes, RelationPackage... relations) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(name);
        workflow.setProjectName("proj");
        // Both lists are copied into ArrayLists because conversion inserts nodes and relations
        // into them. Immutable lists from List.of would reject those inserts.
        workflow.setWorkflowNodes(new ArrayList<>(nodes));
        workflow.setNodeRelations(new ArrayList<>(Arrays.asList(relations)));
        return workflow;
    }

    static WorkflowDatasource datasource(String name, String type, String adfDataSetValue) {
        WorkflowDatasource datasource = new WorkflowDatasource();
        datasource.setName(name);
        datasource.setType(type);
        // Map.of rejects null, so adfDataSetValue must be non-null. It is copied into a HashMap so
        // the properties stay mutable.
        datasource.setCustomProperties(new HashMap<>(Map.of("adfDataSetValue", adfDataSetValue)));
        return datasource;
    }

    /**
     * Wraps the workflows in a package and puts the package in a fresh TaskContext, because
     * convertSelf reads its input from there rather than from arguments.
     */
    static WorkflowProjectPackage convert(List<WorkflowDatasource> datasources, Workflow... workflows) {
        WorkflowProjectPackage workflowProjectPackage = new WorkflowProjectPackage();
        workflowProjectPackage.setWorkflowList(new ArrayList<>(Arrays.asList(workflows)));
        workflowProjectPackage.setDatasources(datasources);
        TaskContext taskContext = new TaskContext();
        taskContext.setWorkflowProjectPackage(workflowProjectPackage);
        Adf2DwConverter converter = new Adf2DwConverter();
        converter.setTaskContext(taskContext);
        // Returns the package from convertSelf. Tests that read their original workflow objects
        // afterwards rely on the in-place edits.
        return converter.convertSelf();
    }

    /** Converts one workflow "w1" of the given nodes and returns it. */
    static Workflow convert(WorkflowNode... nodes) {
        // A single workflow "w1" named "Main", with no relations and no datasources.
        return convert(List.of(), workflow("w1", "Main", List.of(nodes))).getWorkflowList().get(0);
    }

    static WorkflowNode find(Workflow workflow, String nodeId) {
        // orElseThrow raises NoSuchElementException for an unknown id, so a missing node fails the
        // test at the lookup rather than later on a null.
        return workflow.getWorkflowNodes().stream().filter(x -> x.getNodeId().equals(nodeId)).findFirst().orElseThrow();
    }
}
