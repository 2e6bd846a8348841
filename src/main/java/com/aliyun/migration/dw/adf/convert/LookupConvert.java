/*
 * Converts data factory Lookup activity nodes in place into assignment-type nodes and records a
 * script language in each node's custom properties. convert sets the type through setNodeType. It
 * then sends each node to convertWithRawActivity when isActivityJson accepts its script, or to
 * convertDirectly otherwise, and returns the same list. The activity path reads the task context's
 * project package to attach the referenced dataset's stored definition to the activity.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.DatasetReference;
import com.azure.resourcemanager.datafactory.models.LookupActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupConvert extends DefaultAdfNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(LookupConvert.class);

    public LookupConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    /**
     * Nodes are changed in place and the input list itself is returned.
     */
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
            LookupActivity lookupActivity = LookupActivity.fromJson(
                DefaultJsonReader.fromString(script, new JsonOptions()));

            // A missing dataset reference or project package skips the description step, but the
            // activity is still re-serialized and marked as shell-script.
            DatasetReference dataset = lookupActivity.dataset();

            // 将引用的dataset内容写入description
            WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
            if (Objects.nonNull(workflowProjectPackage) && Objects.nonNull(dataset)) {
                List<WorkflowDatasource> datasources = workflowProjectPackage.getDatasources();
                // Datasources are matched to the dataset reference by name, ignoring case, and the
                // first match wins.
                WorkflowDatasource workflowDatasource = datasources.stream()
                    .filter(y -> y.getName().equalsIgnoreCase(dataset.referenceName())).findFirst()
                    .orElse(null);

                if (Objects.nonNull(workflowDatasource)) {
                    Map<String, Object> customProperties = workflowDatasource.getCustomProperties();
                    // The value stored under "adfDataSetValue" is written as text into the
                    // activity's description, replacing any description it had.
                    Object datasetJson = customProperties.get("adfDataSetValue");
                    if (Objects.nonNull(datasetJson)) {
                        lookupActivity.withDescription(datasetJson.toString());
                    }
                }

            }

            // Re-serializing keeps the script in activity JSON form, now with the added
            // description. A parse failure skips this and the LANGUAGE entry, so the node keeps
            // its original script.
            node.setScript(lookupActivity.toJsonString());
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

        // Only the exact prefixes "select", "SELECT" and "Select" mark the script as ODPS SQL. For
        // example, " select 1" with a leading space, "sElect 1" or a blank script all fall to
        // shell-script.
        if (StringUtils.isNotBlank(script) && (script.startsWith("select") || script.startsWith("SELECT") || script.startsWith("Select"))) {
            workflowNode.getCustomProperties().put("LANGUAGE", "odps-sql");
        } else {
            workflowNode.getCustomProperties().put("LANGUAGE", "shell-script");
        }
    }
}
