/*
 * Rewrites each Azure Data Factory Switch activity node into a DataWorks branch controller. The
 * controller fans out to one subprocess node per case plus one for the default, and all of these
 * feed a new join controller. The subworkflow ids come from the node's logicWorkflowIdJSON custom
 * property, keyed by case value, with logicWorkflowIdDefault as the key for the default. Edges are
 * added to and removed from the node relations of the workflow held by the superclass, so the
 * switch's former downstream nodes end up depending on the join node. The returned list holds the
 * original nodes plus every generated join and subprocess node.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.dataworks.common.spec.domain.dw.codemodel.ControllerBranchCode;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.ControllerJoinCode;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.SwitchActivity;
import com.azure.resourcemanager.datafactory.models.SwitchCase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @className SwitchConvert
 * @description convert
 **/
@Slf4j
public class SwitchConvert extends DefaultAdfNodeConvert {
    public SwitchConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Collects the original nodes and the generated ones; each original node is added exactly
        // once, either just before a continue or at the end of the loop body.
        List<WorkflowNode> res = new ArrayList<>();
        for (WorkflowNode workflowNode : workflowNodes) {
            setNodeType(workflowNode);
            String script = workflowNode.getScript();

            try {
                SwitchActivity switchActivity =
                    SwitchActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                switchActivity.defaultActivities();
                Map<String, Object> customProperties = workflowNode.getCustomProperties();
                // Nodes skipped by continue go into the result typed, still holding the activity
                // JSON.
                if (MapUtils.isEmpty(customProperties)) {
                    log.warn("not found branch {}", workflowNode.getNodeName());
                    res.add(workflowNode);
                    continue;
                }
                Object idMapObj = customProperties.get("logicWorkflowIdJSON");
                if (Objects.isNull(idMapObj)) {
                    log.warn("not found subworkflow {}", workflowNode.getNodeName());
                    res.add(workflowNode);
                    continue;
                }
                Map<String, String> idMap = new HashMap<>();
                // Any value that is not a Map leaves idMap empty, so the check that follows passes
                // the node through unchanged.
                if (idMapObj instanceof Map) {
                    idMap = (Map<String, String>)idMapObj;
                }
                if (MapUtils.isEmpty(idMap)) {
                    log.warn("not found subworkflow {}", workflowNode.getNodeName());
                    res.add(workflowNode);
                    continue;
                }
                // The relation list must exist before it is streamed and appended to. The switch's
                // outgoing edges are captured next, before any edge is added, so the new
                // switch-to-subprocess edges are not among those removed later.
                if (null == workflow.getNodeRelations()) {
                    workflow.setNodeRelations(new ArrayList<>());
                }
                // 原来的下游关系
                List<RelationPackage> oriDownRelations = workflow.getNodeRelations().stream()
                    .filter(x -> x.getFrom().equals(workflowNode.getNodeId()))
                    .toList();
                // 原来的switch结点, logic流程需要切割成子流程
                List<SwitchCase> cases = switchActivity.cases();
                // Branch and join entries are built in the same order: the default first, then the
                // cases in activity order, one pair per subprocess node.
                List<ControllerBranchCode.Branch> branchList = new ArrayList<>();
                List<ControllerJoinCode.Branch> joinBranchList = new ArrayList<>();
                // 新增一个join节点
                WorkflowNode joinNode = new WorkflowNode();
                joinNode.setWorkflowId(workflow.getWorkflowId());
                joinNode.setProjectId(workflow.getProjectId());
                // Generated ids and names are derived from the switch node; for a switch with id
                // s1 the join is s1_join and the default subprocess below is
                // s1_logicWorkflowIdDefault.
                joinNode.setNodeId(workflowNode.getNodeId() + "_join");
                joinNode.setNodeName(workflowNode.getNodeName() + "_join");
                joinNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_JOIN.getName());
                res.add(joinNode);

                WorkflowNode defaultSubNode = new WorkflowNode();
                defaultSubNode.setWorkflowId(workflow.getWorkflowId());
                defaultSubNode.setProjectId(workflow.getProjectId());
                defaultSubNode.setNodeId(workflowNode.getNodeId() + "_logicWorkflowIdDefault");
                defaultSubNode.setNodeName(workflowNode.getNodeName() + "_logicWorkflowIdDefault");
                defaultSubNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS.getName());
                // The default subprocess script is the default subworkflow id, or null when the
                // map has no logicWorkflowIdDefault key.
                defaultSubNode.setScript(idMap.get("logicWorkflowIdDefault"));
                res.add(defaultSubNode);
                // switch --> subnode --> join
                this.workflow.getNodeRelations().add(RelationPackage.builder()
                    .from(workflowNode.getNodeId())
                    .to(defaultSubNode.getNodeId())
                    .reType(RelationPackage.ReType.NODE)
                    .build());

                workflow.getNodeRelations().add(RelationPackage.builder()
                    .from(defaultSubNode.getNodeId())
                    .to(joinNode.getNodeId())
                    .reType(RelationPackage.ReType.NODE)
                    .build());

                ControllerBranchCode.Branch defaultBranch = new ControllerBranchCode.Branch();
                defaultBranch.setCondition("logicWorkflowIdDefault");
                // The default branch uses the literal condition logicWorkflowIdDefault and routes
                // to the default subprocess output.
                defaultBranch.setNodeoutput(getDefaultNodeOutput(defaultSubNode.getNodeId()));
                branchList.add(defaultBranch);

                ControllerJoinCode.Branch joinDefaultBranch = new ControllerJoinCode.Branch();
                // Every join entry, default or case, uses logic 0 and run status 1, and the join's
                // result status is also set to 1 further down.
                joinDefaultBranch.setLogic(0);
                joinDefaultBranch.setRunStatus(Collections.singletonList("1"));
                joinDefaultBranch.setNode(getDefaultNodeOutput(defaultSubNode.getNodeId()));
                joinBranchList.add(joinDefaultBranch);

                // For cases A and B on switch s1, this adds one subprocess node per case with id
                // s1_ followed by the standardised value. It adds edges from s1 to each subprocess
                // and from each subprocess to s1_join, plus one branch entry and one join entry
                // per case.
                for (SwitchCase aCase : cases) {
                    String value = aCase.value();
                    WorkflowNode caseSubNode = new WorkflowNode();
                    caseSubNode.setWorkflowId(workflow.getWorkflowId());
                    caseSubNode.setProjectId(workflow.getProjectId());
                    // The id standardises only the case value, while the name standardises the
                    // whole joined name, so the two can differ.
                    caseSubNode.setNodeId(workflowNode.getNodeId() + "_" + BwmCommonUtil.nameDwStandard(value));
                    caseSubNode.setNodeName(BwmCommonUtil.nameDwStandard(workflowNode.getNodeName() + "_" + value));
                    caseSubNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS.getName());
                    // Case subworkflow ids are looked up by the exact case value; a value that is
                    // missing from the map gives a null script.
                    caseSubNode.setScript(idMap.get(value));
                    res.add(caseSubNode);
                    // switch --> subnode --> join
                    workflow.getNodeRelations().add(RelationPackage.builder()
                        .from(workflowNode.getNodeId())
                        .to(caseSubNode.getNodeId())
                        .reType(RelationPackage.ReType.NODE)
                        .build());
                    ControllerBranchCode.Branch caseBranch = new ControllerBranchCode.Branch();
                    caseBranch.setCondition(aCase.value());
                    caseBranch.setNodeoutput(getDefaultNodeOutput(caseSubNode.getNodeId()));
                    branchList.add(caseBranch);

                    // join
                    ControllerJoinCode.Branch joinCaseBranch = new ControllerJoinCode.Branch();
                    joinCaseBranch.setLogic(0);
                    joinCaseBranch.setRunStatus(Collections.singletonList("1"));
                    joinCaseBranch.setNode(getDefaultNodeOutput(caseSubNode.getNodeId()));
                    joinBranchList.add(joinCaseBranch);

                    // subworkflow --> controller join
                    workflow.getNodeRelations().add(RelationPackage.builder()
                        .from(caseSubNode.getNodeId())
                        .to(joinNode.getNodeId())
                        .reType(RelationPackage.ReType.NODE)
                        .build());
                }

                // 设置switch分支
                ControllerBranchCode branchCode = new ControllerBranchCode();
                branchCode.setBranchList(branchList);
                // From here on, the switch node's script is the branch controller content instead
                // of the activity JSON.
                workflowNode.setScript(branchCode.getContent());

                // 设置join
                ControllerJoinCode joinCode = new ControllerJoinCode();
                joinCode.setBranchList(joinBranchList);
                joinCode.setResultStatus("1");
                joinNode.setScript(joinCode.getContent());
                // switch的下游都需要指向join节点
                Optional.of(oriDownRelations)
                    .orElse(new ArrayList<>())
                    .stream()
                    .map(RelationPackage::getTo)
                    .forEach(y -> {
                        workflow.getNodeRelations().add(RelationPackage.builder()
                            .from(joinNode.getNodeId())
                            .to(y)
                            .reType(RelationPackage.ReType.NODE)
                            .build());
                    });
                // 去掉switch原来的下游关系
                List<RelationPackage> finalRelations = new ArrayList<>();
                // Rebuilds the list without any relation equal to one of the captured outgoing
                // edges; the new edges from the switch to its subprocesses stay because they were
                // never captured.
                for (RelationPackage relationPackage : workflow.getNodeRelations()) {
                    if (CollectionUtils.isNotEmpty(oriDownRelations) && oriDownRelations.contains(relationPackage)) {
                        continue;
                    }
                    finalRelations.add(relationPackage);
                }
                // The workflow now holds the rebuilt list, so the next switch node in the loop
                // reads and extends this updated list.
                workflow.setNodeRelations(finalRelations);
            } catch (IOException e) {
                // When the activity JSON cannot be parsed, the node still goes into the result
                // below with the type already set.
                log.error("get SwitchActivity content from json {}", script);
            }

            res.add(workflowNode);
        }

        return res;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        // Type name for the switch nodes themselves; the join and subprocess nodes set their own
        // types directly.
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_BRANCH.getName();
    }
}
