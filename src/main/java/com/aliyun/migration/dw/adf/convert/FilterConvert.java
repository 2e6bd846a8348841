/*
 * Converts filter activities into assignment-controller nodes by passing their JSON through the
 * Azure SDK's FilterActivity model and marking them as shell scripts; each node is updated in
 * place and the same list is returned.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.FilterActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FilterConvert extends DefaultAdfNodeConvert {

    public FilterConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes ) {
        workflowNodes.forEach( node -> {
            //设置节点类型
            this.setNodeType(node);

            String script = node.getScript();
            try {
                FilterActivity filterActivity = FilterActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                // The stored script is the JSON written back by the SDK model, not the original
                // text.
                node.setScript(filterActivity.toJsonString());
                Map<String, Object> customProperties = node.getCustomProperties();
                // Nodes without custom properties get a new map, registered on the node before the
                // LANGUAGE key is written.
                if(customProperties == null){
                    customProperties = new HashMap<>();
                    node.setCustomProperties(customProperties);
                }
                customProperties.put("LANGUAGE", "shell-script");
            } catch (IOException e) {
                log.error("get filterActivity content from json {}",script);
            }
        });

        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_ASSIGNMENT.getName();
    }

}
