/*
 * Turns each Azure Data Factory Wait activity node into a shell node whose script sleeps for the
 * activity's wait time, editing the nodes in place and returning the same list. The wait time is
 * read from the activity JSON, turned into text and single-quoted before being placed into the
 * script.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.WaitActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * @className WaitConvert
 * @description convert
 **/
@Slf4j
public class WaitConvert extends DefaultAdfNodeConvert {
    public WaitConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach(node -> {
            setNodeType(node);
            String script = node.getScript();

            try {
                WaitActivity waitActivity =
                    WaitActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                // The wait time is an untyped value; its toString form, for example 30, is used
                // both in the echo lines and as the sleep argument.
                Object timeInSeconds = waitActivity.waitTimeInSeconds();
                String value = timeInSeconds.toString();
                // Quoting keeps the value a single shell word; for 30 the script runs sleep '30'
                // and echoes '30' before and after it.
                String quoted = shellQuote(value);
                String content = " #!/bin/bash \n echo 'start sleep' " + quoted + "\nsleep " + quoted + " \n echo 'end sleep' " + quoted;
                node.setScript(content);
                Map<String, Object> customProperties = node.getCustomProperties();
                // After a successful parse the node always has a non-null custom properties map.
                if (customProperties == null) {
                    customProperties = new HashMap<>();
                    node.setCustomProperties(customProperties);
                }
            } catch (IOException e) {
                // On a parse failure the script keeps the activity JSON and the node keeps the
                // type already set.
                log.error("get AppendVariableActivity content from json {}", script);
            }
        });
        return workflowNodes;
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as close quote, escaped
     * quote, reopen quote; for example a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.DIDE_SHELL.getName();
    }
}
