/*
 * Rebuilds each node's script as a ControllerJoinCode with one branch. The branch's upstream
 * output is found through the workflow's node relations, and its accepted run statuses come from
 * the "in" array of the node's original script JSON. getDefaultNodeOutput is overridden so that
 * upstream references are qualified by the project name.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.ControllerJoinCode;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.google.common.base.Joiner;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller Join 节点转换
 */
public class ControllerJoinConvert extends DefaultAdfNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(ControllerJoinConvert.class);

    public ControllerJoinConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach((node) -> {
            setNodeType(node);
            ControllerJoinCode joinCode = new ControllerJoinCode();
            JSONObject controllerJoinScriptJson = JSONObject.parseObject(node.getScript());

            ControllerJoinCode.Branch branch = new ControllerJoinCode.Branch();
            branch.setLogic(0);
            // Every relation is scanned, and setNode overwrites on each match, so with A->J and
            // B->J the branch points at B's output, the last match.
            if (CollectionUtils.isNotEmpty(workflow.getNodeRelations())) {
                for (RelationPackage relationPackage : workflow.getNodeRelations()) {
                    if (StringUtils.equals(relationPackage.getTo(), node.getNodeId())) {
                        branch.setNode(getDefaultNodeOutput(relationPackage.getFrom()));
                    }
                }
            }

            // Run statuses are set only when "in" exists and is non-empty; otherwise the branch
            // keeps whatever the default of ControllerJoinCode.Branch is.
            if (controllerJoinScriptJson.containsKey("in") && CollectionUtils.isNotEmpty(controllerJoinScriptJson.getJSONArray("in"))) {
                branch.setRunStatus(controllerJoinScriptJson.getJSONArray("in").toJavaList(String.class));
            }
            joinCode.setBranchList(List.of(branch));
            joinCode.setResultStatus("1");
            node.setScript(joinCode.getContent());
        });
        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_JOIN.name();
    }

    @Override
    protected String getDefaultNodeOutput(String nodeId) {
        return Joiner.on(".").join(workflow.getProjectName(), nodeId + "_out");
    }
}
