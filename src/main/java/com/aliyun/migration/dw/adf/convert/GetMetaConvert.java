/*
 * Converts metadata-lookup activities into assignment-controller nodes flagged as shell scripts,
 * keeping the activity JSON itself as the script body behind a bash header. Nodes are changed in
 * place and the same list is returned.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.GetMetadataActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GetMetaConvert extends DefaultAdfNodeConvert{
    public GetMetaConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes ) {
        workflowNodes.forEach( node -> {
            //设置节点类型
            this.setNodeType(node);

            String script = node.getScript();
            try {
                // 校验活动 JSON
                GetMetadataActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                // The original JSON follows the header unchanged, so {"name":"meta"} becomes "
                // #!/bin/bash \n{"name":"meta"}"; note the header begins with a space.
                String content = " #!/bin/bash \n" + script;
                node.setScript(content);
                Map<String, Object> customProperties = node.getCustomProperties();
                // Nodes without custom properties get a new map, attached to the node before
                // LANGUAGE is set.
                if(customProperties == null){
                    customProperties = new HashMap<>();
                    node.setCustomProperties(customProperties);
                }
                customProperties.put("LANGUAGE", "shell-script");
            } catch (IOException e) {
                log.error("get AppendVariableActivity content from json {}",script);
            }
        });

        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_ASSIGNMENT.getName();
    }
}
