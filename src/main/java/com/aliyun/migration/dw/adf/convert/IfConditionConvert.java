/*
 * Turns each data factory If Condition activity node into a branch controller with one node per
 * outcome and a join node that merges them, and rewires the workflow's relations around the new
 * nodes. convert deep-copies each input node, types the copy through setNodeType, parses the
 * original script as an IfConditionActivity and reads the true and false workflow ids from its
 * custom properties. It appends edges to workflow.getNodeRelations(), the relation list of the
 * inherited workflow field, and replaces that list at the end of each node's pass. Nodes must
 * therefore be processed one after another on the same workflow.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.dataworks.common.spec.domain.dw.codemodel.ControllerBranchCode;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.ControllerJoinCode;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.Expression;
import com.azure.resourcemanager.datafactory.models.IfConditionActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IfConditionConvert -> controller-branch类型节点，依次对应 if true、if false 两个分支，
 * 每个分支下挂一个 sub-process 节点（未挂载subworkflow时为虚拟节点），最后由 controller-join 节点汇合
 */
public class IfConditionConvert extends DefaultAdfNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(IfConditionConvert.class);

    public IfConditionConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    /**
     * For each fully converted node, the result gets the true sub node, the false sub node, the
     * join node and then the branch node itself, in that order. The input node objects are only
     * read; all edits go to the copy or to newly built nodes.
     */
    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        List<WorkflowNode> res = new ArrayList<>();

        if (CollectionUtils.isEmpty(workflowNodes)) {
            return res;
        }

        for (WorkflowNode workflowNode : workflowNodes) {
            // deep copy
            WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(workflowNode, WorkflowNode.class);

            if (Objects.isNull(tgtworkflowNode)) {
                log.error("convert tgt node error, result is null");
                res.add(workflowNode);
                return res;
            }

            // set node type
            setNodeType(tgtworkflowNode);
            String script = workflowNode.getScript();
            // An IOException from parsing is only logged. The typed copy is then still added at
            // the end with its activity JSON unchanged, and no sub node, join node or relation is
            // created for it.
            try {
                IfConditionActivity ifConditionActivity = IfConditionActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                Map<String, Object> customProperties = workflowNode.getCustomProperties();
                // A node without custom properties goes into the result as its typed copy, still
                // holding the activity JSON.
                if (MapUtils.isEmpty(customProperties)) {
                    log.warn("not found ifcondition subworkflow");
                    res.add(tgtworkflowNode);
                    continue;
                }

                // Each value, when present, becomes the script of the matching sub node through
                // toString. A missing key turns that sub node into a virtual node with no script.
                Object trueObj = customProperties.get("logicIfTrueWorkflowId");

                Object falseObj = customProperties.get("logicIfFalseWorkflowId");

                // 构造true分支sub-process节点
                WorkflowNode trueSubNode = new WorkflowNode();
                // Derived ids and names add a fixed suffix to the source node's, so node "If1"
                // yields "If1_true", "If1_false" and "If1_join". These ids are what the new
                // relations, branch outputs and join branches refer to.
                trueSubNode.setWorkflowId(workflow.getWorkflowId());
                trueSubNode.setProjectId(workflow.getProjectId());
                // 设置id，name
                trueSubNode.setNodeId(workflowNode.getNodeId() + "_true");
                trueSubNode.setNodeName(workflowNode.getNodeName() + "_true");
                trueSubNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS.getName());
                res.add(trueSubNode);

                if (Objects.nonNull(trueObj)) {
                    trueSubNode.setScript(trueObj.toString());
                } else {
                    // 没有挂载subworkflow，设置为虚拟节点
                    trueSubNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL.getName());
                }

                // 构造false分支sub-process节点
                WorkflowNode falseSubNode = new WorkflowNode();
                falseSubNode.setWorkflowId(workflow.getWorkflowId());
                falseSubNode.setProjectId(workflow.getProjectId());
                // 设置id，name
                falseSubNode.setNodeId(workflowNode.getNodeId() + "_false");
                falseSubNode.setNodeName(workflowNode.getNodeName() + "_false");
                falseSubNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS.getName());

                if (Objects.nonNull(falseObj)) {
                    falseSubNode.setScript(falseObj.toString());
                } else {
                    // 没有挂载subworkflow，设置为虚拟节点
                    falseSubNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL.getName());
                }

                res.add(falseSubNode);

                // 处理依赖关系
                List<RelationPackage> nodeRelations = workflow.getNodeRelations();
                // A missing relation list is created and stored on the workflow first, because the
                // steps below read and append through workflow.getNodeRelations() directly.
                if (null == nodeRelations) {
                    nodeRelations = new ArrayList<>();
                    workflow.setNodeRelations(nodeRelations);
                }

                // This snapshot of the node's outgoing edges is taken before the new edges are
                // added, so it holds only the original downstream links that move to the join node
                // later. toList gives a separate unmodifiable list, so later appends to the live
                // list do not change it.
                List<RelationPackage> oriDownRelations = workflow.getNodeRelations().stream().filter(x -> x.getFrom().equals(workflowNode.getNodeId())).toList();

                // nodeId， 当前节点下挂true节点
                workflow.getNodeRelations().add(RelationPackage.builder().from(workflowNode.getNodeId()).to(trueSubNode.getNodeId()).reType(RelationPackage.ReType.NODE).build());

                // nodeId， 当前节点下挂false节点
                workflow.getNodeRelations().add(RelationPackage.builder().from(workflowNode.getNodeId()).to(falseSubNode.getNodeId()).reType(RelationPackage.ReType.NODE).build());

                List<ControllerBranchCode.Branch> branchList = new ArrayList<>();
                // if true branch
                ControllerBranchCode.Branch trueBranch = new ControllerBranchCode.Branch();
                // The true branch takes the activity's expression serialized as JSON. Each branch
                // and each join branch points at its sub node through getDefaultNodeOutput of the
                // same sub node id, which is what ties them together.
                trueBranch.setCondition(ifConditionActivity.expression().toJsonString());
                trueBranch.setNodeoutput(getDefaultNodeOutput(trueSubNode.getNodeId()));
                branchList.add(trueBranch);

                // if false branch, on the negated expression: "@x" gives "@not(x)"
                ControllerBranchCode.Branch falseBranch = new ControllerBranchCode.Branch();
                falseBranch.setCondition(new Expression().withValue(
                    "@not(" + StringUtils.removeStart(ifConditionActivity.expression().value(), "@") + ")").toJsonString());
                falseBranch.setNodeoutput(getDefaultNodeOutput(falseSubNode.getNodeId()));
                branchList.add(falseBranch);

                // The branch code content becomes the copy's script, so the emitted branch node
                // carries the two conditions in place of the activity JSON.
                ControllerBranchCode branchCode = new ControllerBranchCode();
                branchCode.setBranchList(branchList);

                // 设置原节点脚本
                tgtworkflowNode.setScript(branchCode.getContent());

                // 生成 controller-join 节点，汇合 true/false 分支
                List<ControllerJoinCode.Branch> joinBranchList = new ArrayList<>();

                WorkflowNode joinNode = new WorkflowNode();
                joinNode.setWorkflowId(workflow.getWorkflowId());
                joinNode.setProjectId(workflow.getProjectId());
                // 设置id，name
                joinNode.setNodeId(workflowNode.getNodeId() + "_join");
                joinNode.setNodeName(workflowNode.getNodeName() + "_join");
                joinNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_JOIN.getName());
                res.add(joinNode);

                // Both join branches get the same logic and run status values and differ only in
                // the sub node they point at.
                ControllerJoinCode.Branch joinTrueBranch = new ControllerJoinCode.Branch();

                joinTrueBranch.setLogic(0);
                joinTrueBranch.setRunStatus(Collections.singletonList("1"));
                joinTrueBranch.setNode(getDefaultNodeOutput(trueSubNode.getNodeId()));
                joinBranchList.add(joinTrueBranch);

                ControllerJoinCode.Branch joinFalseBranch = new ControllerJoinCode.Branch();

                joinFalseBranch.setLogic(0);
                joinFalseBranch.setRunStatus(Collections.singletonList("1"));
                joinFalseBranch.setNode(getDefaultNodeOutput(falseSubNode.getNodeId()));
                joinBranchList.add(joinFalseBranch);

                // join节点脚本
                ControllerJoinCode controllerJoinCode = new ControllerJoinCode();
                controllerJoinCode.setBranchList(joinBranchList);
                controllerJoinCode.setResultStatus("1");
                joinNode.setScript(controllerJoinCode.getContent());

                // true/false 分支节点下挂join节点
                workflow.getNodeRelations().add(RelationPackage.builder().from(trueSubNode.getNodeId()).to(joinNode.getNodeId()).reType(RelationPackage.ReType.NODE).build());
                workflow.getNodeRelations().add(RelationPackage.builder().from(falseSubNode.getNodeId()).to(joinNode.getNodeId()).reType(RelationPackage.ReType.NODE).build());

                // 调整原有节点关系，将下游节点的上游由当前节点修改为join节点
                Optional.of(oriDownRelations).orElse(new ArrayList<>()).stream().map(RelationPackage::getTo)
                    .forEach(y -> workflow.getNodeRelations().add(
                        RelationPackage.builder().from(joinNode.getNodeId()).to(y).reType(RelationPackage.ReType.NODE).build()));

                // Original outgoing edges are dropped here by list containment, after the join
                // edges were added. Example: with A->B before, A ends with A->A_true and
                // A->A_false, both sub nodes point to A_join, and A_join->B replaces A->B.
                List<RelationPackage> finalRelations = new ArrayList<>();
                for (RelationPackage relationPackage : workflow.getNodeRelations()) {
                    if (CollectionUtils.isNotEmpty(oriDownRelations)
                        && oriDownRelations.contains(relationPackage)) {
                        continue;
                    }

                    finalRelations.add(relationPackage);
                }

                // The workflow now holds a new list, so any list reference fetched before this
                // call no longer reflects the workflow's relations.
                workflow.setNodeRelations(finalRelations);
            } catch (IOException e) {
                log.error("get IfConditionActivity content from json {}", script);
            }

            // 收集目标节点
            res.add(tgtworkflowNode);
        }

        return res;
    }

    /**
     * Supplies the type that setNodeType applies to each copy, taken from the enum constant's
     * name().
     */
    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_BRANCH.name();
    }
}
