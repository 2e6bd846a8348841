/*
 * Converts data factory Set Variable nodes in place into assignment-type nodes whose script is a
 * short bash snippet that assigns and echoes the variable. convert applies setNodeType, then uses
 * convertWithRawActivity when isActivityJson accepts the script, or convertDirectly, which splits
 * a plain "name=value" text. Both paths set the node's LANGUAGE custom property to shell-script,
 * creating the property map when it is null.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.SetVariableActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetVariableConvert extends DefaultAdfNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(SetVariableConvert.class);

    public SetVariableConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {

        workflowNodes.forEach(
            node -> {
                setNodeType(node);

                String script = node.getScript();
                if (isActivityJson(script)) {
                    convertWithRawActivity(node);
                } else {
                    convertDirectly(node);
                }
            }
        );

        return workflowNodes;
    }


    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_ASSIGNMENT.getName();
    }

    private void convertWithRawActivity(WorkflowNode node) {
        String script = node.getScript();
        try {
            SetVariableActivity setVariableActivity = SetVariableActivity.fromJson(
                DefaultJsonReader.fromString(script, new JsonOptions()));

            String variableName = setVariableActivity.variableName();

            // The value object is inserted through toString without quoting. Example: name "x"
            // with value "5" gives the lines " #!/bin/bash ", " value=5", "x=$value " and " echo
            // $x".
            String value = setVariableActivity.value().toString();
            String content = " #!/bin/bash \n"
                + " value=" + value + "\n"
                + variableName + "=$value \n"
                + " echo $" + variableName;

            // The snippet replaces the activity JSON. A parse failure skips this step, leaving
            // both the script and the custom properties untouched.
            node.setScript(content);
            Map<String, Object> customProperties = node.getCustomProperties();
            if (customProperties == null) {
                customProperties = new HashMap<>();
                node.setCustomProperties(customProperties);
            }

            customProperties.put("LANGUAGE", "shell-script");
        } catch (IOException e) {
            log.error("get AppendVariableActivity content from json {}", script);
        }
    }

    private void convertDirectly(WorkflowNode workflowNode) {
        String script = workflowNode.getScript();
        if (workflowNode.getCustomProperties() == null) {
            workflowNode.setCustomProperties(new HashMap<>());
        }

        // LANGUAGE is set before the "=" check, so a script without "=" keeps its text but is
        // still marked as shell-script.
        workflowNode.getCustomProperties().put("LANGUAGE", "shell-script");

        // A plain script such as "x=5" gives name "x" and value "5"; the value is all after the first
        // "=". A script without "=" is kept as is.
        if (StringUtils.isNotBlank(script) && script.contains("=")) {
            String variableName = script.split("=")[0];
            String value = StringUtils.substringAfter(script, "=");

            String content = " #!/bin/bash \n"
                + " value=" + value + "\n"
                + variableName + "=$value \n"
                + " echo $" + variableName;

            workflowNode.setScript(content);
        }
    }

}
