/*
 * Turns loop activities into traverse-controller nodes whose script is the ID of the workflow
 * holding the loop body. Before converting, convert walks breadth-first from the first node
 * through nested control-flow containers (ForEach, Until, IfCondition and Switch) found in the
 * task context's project package, printing each visited node to standard output. Each input node
 * then gets its node type. Its script is replaced by a workflow ID, taken either from its
 * logicWorkflowId custom property or from a workflowId field in JSON script text. The node is then
 * added to a new result list. The walk only reads nodes and the shared workflow list; it changes
 * nothing.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.type.AdfActivityType;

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
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ForEachConvert extends DefaultAdfNodeConvert {
    public ForEachConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }
    
    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // A new list is returned, so an empty or null input yields an empty list instead of the
        // argument itself.
        List<WorkflowNode> res = new ArrayList<>();
        if (CollectionUtils.isEmpty(workflowNodes)) {
            return res;
        }
        
        // 展开子节点
        recursive(workflowNodes.get(0));
        
        for (WorkflowNode workflowNode : workflowNodes) {
            // 设置节点类型
            this.setNodeType(workflowNode);
            
            String script = workflowNode.getScript();
            
            // Raw activity JSON is resolved through the logicWorkflowId custom property; any other
            // script is read as a JSON object carrying a workflowId.
            if (isActivityJson(script)) {
                convertWithRawActivity(workflowNode);
            } else {
                convertDirectly(workflowNode);
            }
            // Every input node ends up in the result in input order, whether or not its script was
            // rewritten.
            res.add(workflowNode);
        }
        return res;
    }
    
    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_TRAVERSE.name();
    }
    
    private void convertWithRawActivity(WorkflowNode workflowNode) {
        String script = workflowNode.getScript();
        try {
            Map<String, Object> customProperties = workflowNode.getCustomProperties();
            if (null != customProperties) {
                // Without custom properties or without logicWorkflowId, the script is left as the
                // raw activity JSON.
                Object subProcessId = customProperties.get("logicWorkflowId");
                if (Objects.nonNull(subProcessId)) {
                    workflowNode.setScript(subProcessId.toString());
                }
            }
        } catch (Exception e) {
            log.error("get forEachActivity content from json {}", script);
        }
    }
    
    private void convertDirectly(WorkflowNode workflowNode) {
        String script = workflowNode.getScript();
        // A script such as {"workflowId":"wf_123"} becomes "wf_123", and a JSON object without
        // that key sets the script to null. Text that isJson rejects is left unchanged.
        if (isJson(script)) {
            JSONObject scriptJson = JSONObject.parseObject(script);
            workflowNode.setScript(scriptJson.getString("workflowId"));
        }
    }
    
    // 子节点迭代
    public void recursive(WorkflowNode workflowNode) {
        // Breadth-first walk: each dequeued node is printed, and if it is a container, the
        // workflow(s) holding its children are looked up by ID. Only control-flow children (Until,
        // ForEach, IfCondition, Switch) are enqueued, so plain activities are never visited.
        Queue<WorkflowNode> queue = new ArrayDeque<>();
        queue.add(workflowNode);
        while (!queue.isEmpty()) {
            WorkflowNode node = queue.poll();
            System.out.println("--" + node.getNodeType() + " ++ " + node.getNodeName() + " ++ " + node.getWorkflowName());
            AdfActivityType byName = AdfActivityType.getByName(node.getNodeType());
            // 是否展开容器
            if (byName.equals(AdfActivityType.Until) || byName.equals(AdfActivityType.ForEach)) {
                List<Workflow> workflowList = taskContext.getWorkflowProjectPackage().getWorkflowList();
                // The ID is logicWorkflowId, or else the script. The match is exact and
                // case-sensitive, and the first match wins. If nothing matches, this container is
                // not expanded.
                Optional<Workflow> first = workflowList.stream().filter(x -> x.getWorkflowId()
                    .equals(MapUtils.getString(node.getCustomProperties(), "logicWorkflowId", node.getScript()))).findFirst();
                if (first.isPresent()) {
                    Workflow workflow = first.get();
                    List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
                    for (WorkflowNode singleNode : workflowNodes) {
                        // 放入队列中
                        AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                        // 控制流节点
                        if (singleNodeType.equals(AdfActivityType.Until) || singleNodeType.equals(AdfActivityType.ForEach)
                                || singleNodeType.equals(AdfActivityType.IfCondition) || singleNodeType.equals(AdfActivityType.Switch)) {
                            queue.add(singleNode);
                        }
                    }
                }
            } else if (byName.equals(AdfActivityType.IfCondition)) {
                Map<String, Object> customProperties = node.getCustomProperties();
                // An if-condition node without custom properties cannot name its branches, so it
                // is skipped with a warning.
                if (MapUtils.isEmpty(customProperties)) {
                    log.warn("not found ifcondition subworkflow");
                    continue;
                }
                List<Workflow> workflowList = taskContext.getWorkflowProjectPackage().getWorkflowList();
                
                // Each branch ID is optional; a missing ID, or one that matches no workflow ID
                // exactly, contributes no children.
                Object trueObj = customProperties.get("logicIfTrueWorkflowId");
                Object falseObj = customProperties.get("logicIfFalseWorkflowId");
                
                if (Objects.nonNull(trueObj)) {
                    Optional<Workflow> first = workflowList.stream().filter(x -> x.getWorkflowId().equals(trueObj.toString())).findFirst();
                    if (first.isPresent()) {
                        Workflow workflow = first.get();
                        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
                        for (WorkflowNode singleNode : workflowNodes) {
                            // 放入队列中
                            AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                            // 控制流节点
                            if (singleNodeType.equals(AdfActivityType.Until) || singleNodeType.equals(AdfActivityType.ForEach)
                                    || singleNodeType.equals(AdfActivityType.IfCondition) || singleNodeType.equals(AdfActivityType.Switch)) {
                                queue.add(singleNode);
                            }
                        }
                    }
                }
                // The false branch is scanned after the true branch, so its containers are queued
                // behind the true branch's.
                if (Objects.nonNull(falseObj)) {
                    Optional<Workflow> first = workflowList.stream().filter(x -> x.getWorkflowId().equals(falseObj.toString())).findFirst();
                    if (first.isPresent()) {
                        Workflow workflow = first.get();
                        List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
                        for (WorkflowNode singleNode : workflowNodes) {
                            // 放入队列中
                            AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                            // 控制流节点
                            if (singleNodeType.equals(AdfActivityType.Until) || singleNodeType.equals(AdfActivityType.ForEach)
                                    || singleNodeType.equals(AdfActivityType.IfCondition) || singleNodeType.equals(AdfActivityType.Switch)) {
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
                // logicWorkflowIdJSON maps each case to the ID of the workflow holding that case's
                // activities.
                Object idMapObj = customProperties.get("logicWorkflowIdJSON");
                if (Objects.isNull(idMapObj)) {
                    log.warn("not found subworkflow {}", node.getNodeName());
                    continue;
                }
                
                Map<String, String> idMap = new HashMap<>();
                // A value that is not a Map leaves idMap empty, so the node is skipped just as if
                // the property were missing.
                if (idMapObj instanceof Map) {
                    idMap = (Map<String, String>) idMapObj;
                }
                if (MapUtils.isEmpty(idMap)) {
                    continue;
                }
                for (Map.Entry<String, String> entry : idMap.entrySet()) {
                    
                    String value = entry.getValue();
                    // Cases with a blank workflow ID are ignored; each other ID is matched exactly
                    // against the package's workflow IDs and the first match wins.
                    if (StringUtils.isNoneBlank(value)) {
                        Optional<Workflow> first = taskContext.getWorkflowProjectPackage().getWorkflowList().stream().filter(x -> x.getWorkflowId().equals(value)).findFirst();
                        
                        if (first.isPresent()) {
                            List<WorkflowNode> workflowNodes = first.get().getWorkflowNodes();
                            for (WorkflowNode singleNode : workflowNodes) {
                                // 放入队列中
                                AdfActivityType singleNodeType = AdfActivityType.getByName(singleNode.getNodeType());
                                // 控制流节点
                                if (singleNodeType.equals(AdfActivityType.Until) || singleNodeType.equals(AdfActivityType.ForEach)
                                        || singleNodeType.equals(AdfActivityType.IfCondition) || singleNodeType.equals(AdfActivityType.Switch)) {
                                    queue.add(singleNode);
                                }
                            }
                        }
                        
                        
                    }
                }
            }
        }
    }
    
}
