/*
 * Turns each AppendVariable activity's JSON into a bash script that appends the activity's value
 * to a shell array named after the variable. Each node is typed as a controller assignment and
 * tagged with LANGUAGE shell-script. The node type is set before parsing, so a node whose JSON
 * fails to parse keeps its type but also keeps its original script.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.AppendVariableActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppendVariable 节点转换
 */
public class AppendVariableConvert extends DefaultAdfNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(AppendVariableConvert.class);

    public AppendVariableConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach((node) -> {
            setNodeType(node);
            String script = node.getScript();
            try {
                AppendVariableActivity appendVariableActivity = AppendVariableActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                // The variable name is made a legal shell name, for example "my-var" becomes
                // "my_var" and "1x" becomes "_1x".
                String variableName = toShellIdentifier(appendVariableActivity.variableName());
                String value = appendVariableActivity.value().toString();
                // The value is single-quoted so the shell performs no expansion on it. The script
                // then appends "$value" as one array element and echoes every element of the
                // array.
                String content = " #!/bin/bash \n value=" + singleQuote(value) + "\n" + variableName + "+=(\"$value\") \n echo ${"+variableName+"[@]}";
                node.setScript(content);
                Map<String, Object> customProperties = node.getCustomProperties();
                // Custom properties may be absent, so a map is created and attached before
                // LANGUAGE is stored in it.
                if (customProperties == null) {
                    customProperties = new HashMap<>();
                    node.setCustomProperties(customProperties);
                }
                customProperties.put("LANGUAGE", "shell-script");
            } catch (IOException e) {
                log.error("get AppendVariableActivity content from json {}", script);
            }

        });
        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_ASSIGNMENT.getName();
    }

    private static String singleQuote(String value) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static String toShellIdentifier(String name) {
        String identifier = String.valueOf(name).replaceAll("[^A-Za-z0-9_]", "_");
        // Shell names cannot start with a digit, and an empty result would not be a name at all,
        // so an underscore is prepended in both cases.
        return identifier.isEmpty() || Character.isDigit(identifier.charAt(0)) ? "_" + identifier : identifier;
    }
}
