/*
 * Converts Azure Data Factory Until activity nodes into DataWorks loop controller nodes that point
 * at their loop body subworkflow. convert first walks the nested control nodes reachable from the
 * first node through recursive, which only logs. For each node it reads the subworkflow id from
 * the logicWorkflowId custom property and parses the activity JSON for its until expression. It
 * copies that expression into the script of the loop-end nodes of the matching subworkflow in the
 * task context's project package, then replaces the node's script with the subworkflow id. Both
 * methods read the package's workflow list, and convert edits the subworkflow nodes found there in
 * place.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.type.AdfActivityType;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.UntilActivity;
import com.cronutils.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @className UntilConvert
 * @description convert
 **/
@Slf4j
public class UntilConvert extends DefaultAdfNodeConvert {
    public UntilConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    /**
     * Breadth-first walk over nested control nodes starting at the given node. For Until and
     * ForEach it follows the workflow whose id is the node's logicWorkflowId, or else its script.
     * For IfCondition it follows the true and false workflow ids. For Switch it follows every id in
     * logicWorkflowIdJSON. Only Until, ForEach, IfCondition and Switch children are queued. The
     * walk logs each visited node and modifies nothing.
     */
    public void recursive(WorkflowNode workflowNode) {
        // The queue holds control nodes still to visit; children are appended at the back, so
        // nodes are visited level by level.
        Queue<WorkflowNode> queue = new ArrayDeque<>();
        queue.add(workflowNode);
        while (!queue.isEmpty()) {
            WorkflowNode node = queue.poll();
            log.warn("**********************--" + node.getNodeType() + " ++ " + node.getNodeName() + " ++ "
                + node.getWorkflowName());
            // convert calls this before its loop runs setNodeType, so the first node is inspected
            // with the type it arrived with.
            AdfActivityType byName = AdfActivityType.getByName(node.getNodeType());
            if (byName.equals(AdfActivityType.Until) || byName.equals(AdfActivityType.ForEach)) {
                // Loop nodes hold their subworkflow id in logicWorkflowId, which convert writes into
                // the script; without it the script is taken as the id.
                List<Workflow> workflowList = taskContext.getWorkflowProjectPackage().getWorkflowList();
                // The custom property wins over the script: a node whose logicWorkflowId is wf-7
                // is matched to workflow wf-7 whatever its script holds. MapUtils.getString also
                // falls back to the script when the properties map is null.
                Optional<Workflow> first = workflowList.stream().filter(x -> x.getWorkflowId()
                    .equals(MapUtils.getString(node.getCustomProperties(), "logicWorkflowId", node.getScript()))).findFirst();
                // When no workflow has that id, the node yields no children.
                if (first.isPresent()) {
                    Workflow workflow = first.get();
                    List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
                    for (WorkflowNode singleNode : workflowNodes) {
                        AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                        if (singleNodeType.equals(AdfActivityType.Until)
                            || singleNodeType.equals(AdfActivityType.ForEach)
                            || singleNodeType.equals(AdfActivityType.IfCondition)
                            || singleNodeType.equals(AdfActivityType.Switch)) {
                            queue.add(singleNode);
                        }
                    }

                }
            } else {
                if (byName.equals(AdfActivityType.IfCondition)) {
                    Map<String, Object> customProperties = node.getCustomProperties();
                    // Without custom properties there is no branch id to follow, so the walk moves
                    // on to the next queued node.
                    if (MapUtils.isEmpty(customProperties)) {
                        log.warn("not found ifcondition subworkflow");
                        continue;
                    }

                    List<Workflow> workflowList = taskContext.getWorkflowProjectPackage().getWorkflowList();
                    // The ids are compared through toString, so a non-string property value still
                    // matches a workflow id with the same text.
                    Object trueObj = customProperties.get("logicIfTrueWorkflowId");
                    Object falseObj = customProperties.get("logicIfFalseWorkflowId");
                    // The true and false branches are handled independently; a missing id, or an
                    // id with no matching workflow, skips only that branch.
                    if (Objects.nonNull(trueObj)) {
                        Optional<Workflow> first = workflowList.stream()
                            .filter(x -> x.getWorkflowId().equals(trueObj.toString()))
                            .findFirst();
                        if (first.isPresent()) {
                            Workflow workflow = first.get();
                            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
                            for (WorkflowNode singleNode : workflowNodes) {
                                AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                                if (singleNodeType.equals(AdfActivityType.Until)
                                    || singleNodeType.equals(AdfActivityType.ForEach)
                                    || singleNodeType.equals(AdfActivityType.IfCondition)
                                    || singleNodeType.equals(AdfActivityType.Switch)) {
                                    queue.add(singleNode);
                                }
                            }
                        }
                    }

                    if (Objects.nonNull(falseObj)) {
                        Optional<Workflow> first = workflowList.stream()
                            .filter(x -> x.getWorkflowId().equals(falseObj.toString()))
                            .findFirst();
                        if (first.isPresent()) {
                            Workflow workflow = first.get();
                            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
                            for (WorkflowNode singleNode : workflowNodes) {
                                AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                                if (singleNodeType.equals(AdfActivityType.Until)
                                    || singleNodeType.equals(AdfActivityType.ForEach)
                                    || singleNodeType.equals(AdfActivityType.IfCondition)
                                    || singleNodeType.equals(AdfActivityType.Switch)) {
                                    queue.add(singleNode);
                                }
                            }
                        }
                    }

                } else if (byName.equals(AdfActivityType.Switch)) {
                    Map<String, Object> customProperties = node.getCustomProperties();
                    if (MapUtils.isEmpty(customProperties)) {
                        log.warn("not found branch {}", node.getNodeName());
                        continue;
                    }
                    Object idMapObj = customProperties.get("logicWorkflowIdJSON");
                    if (Objects.isNull(idMapObj)) {
                        log.warn("not found subworkflow {}", node.getNodeName());
                        continue;
                    }
                    Map<String, String> idMap = new HashMap<>();
                    // A logicWorkflowIdJSON value that is not a Map is treated as empty, and the
                    // node adds no children.
                    if (idMapObj instanceof Map) {
                        idMap = (Map<String, String>)idMapObj;
                    }
                    if (MapUtils.isEmpty(idMap)) {
                        continue;
                    }
                    // Map keys are case values and are not used here; each non-empty value is
                    // looked up as a workflow id, so entries A -> w1 and B -> empty follow only
                    // w1.
                    for (Map.Entry<String, String> entry : idMap.entrySet()) {
                        String value = entry.getValue();
                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }
                        Optional<Workflow> first = taskContext.getWorkflowProjectPackage()
                            .getWorkflowList()
                            .stream()
                            .filter(x -> x.getWorkflowId().equals(value))
                            .findFirst();
                        if (first.isPresent()) {
                            List<WorkflowNode> workflowNodes = first.get().getWorkflowNodes();
                            for (WorkflowNode singleNode : workflowNodes) {
                                AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                                if (singleNodeType.equals(AdfActivityType.Until)
                                    || singleNodeType.equals(AdfActivityType.ForEach)
                                    || singleNodeType.equals(AdfActivityType.IfCondition)
                                    || singleNodeType.equals(AdfActivityType.Switch)) {
                                    queue.add(singleNode);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // The walk starts from the first node only, so the list must not be empty, because get(0)
        // throws on an empty list.
        recursive(workflowNodes.get(0));
        List<WorkflowNode> res = new ArrayList<>();
        for (WorkflowNode workflowNode : workflowNodes) {
            setNodeType(workflowNode);
            Map<String, Object> customProperties = workflowNode.getCustomProperties();
            // Nodes without custom properties or without logicWorkflowId go into the result typed,
            // still holding the activity JSON.
            if (null == customProperties) {
                log.warn("util node has no subworkflow {}", workflowNode.getNodeName());
                res.add(workflowNode);
                continue;
            }
            Object customObj = customProperties.get("logicWorkflowId");
            if (Objects.isNull(customObj)) {
                log.warn("util node has no subworkflow {}", workflowNode.getNodeName());
                res.add(workflowNode);
                continue;
            }
            // The id is kept as text, and it is what the node's script becomes at the end.
            String subWorkflowId = customObj.toString();
            String script = workflowNode.getScript();
            // 这个循环应该生成一个子流程
            try {
                UntilActivity untilActivity =
                    UntilActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                // The until condition is serialised back to JSON text, and that text becomes the
                // script of the loop-end nodes.
                String expression = untilActivity.expression().toJsonString();
                WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
                // With no package, no workflow list, no workflow with this id, or a body with no
                // nodes, no loop-end script is set, but the node still gets its subworkflow id
                // below.
                if (Objects.nonNull(workflowProjectPackage)
                    && CollectionUtils.isNotEmpty(workflowProjectPackage.getWorkflowList())) {
                    List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
                    Workflow subProcess = workflowList.stream()
                        .filter(x -> x.getWorkflowId().equals(subWorkflowId))
                        .findFirst()
                        .orElse(null);
                    if (Objects.nonNull(subProcess) && CollectionUtils.isNotEmpty(subProcess.getWorkflowNodes())) {
                        List<WorkflowNode> nodes = subProcess.getWorkflowNodes();
                        // Matches nodes whose type equals the CONTROLLER_CYCLE_END enum name;
                        // every such node in the body receives the same expression.
                        nodes.stream()
                            .filter(x -> x.getNodeType()
                                .equals(
                                    DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_CYCLE_END.name()))
                            .forEach(y -> y.setScript(expression));
                    }
                }
            } catch (IOException e) {
                // A parse failure only skips copying the expression; the node still reaches the
                // script replacement below.
                log.error("get UntilActivity content from json {}", script);
            }
            // 循环结点上直接引用子流程的id
            workflowNode.setScript(customObj.toString());
            res.add(workflowNode);
        }

        return res;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        // Loop controller type name used for Until nodes.
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_CYCLE.name();
    }
}
