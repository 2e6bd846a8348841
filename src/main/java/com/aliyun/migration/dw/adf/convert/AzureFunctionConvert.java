/*
 * Types each node as FUNCTION_COMPUTE, then checks whether its script is raw activity JSON. If it
 * is, the script is parsed as an AzureFunctionActivity and replaced with a function-compute
 * invocation JSON. Scripts that are not activity JSON go to convertDirectly, which leaves their
 * content as it is.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.AzureFunctionActivity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AzureFunction 节点转换
 */
public class AzureFunctionConvert extends DefaultAdfNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(AzureFunctionConvert.class);

    public AzureFunctionConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach((node) -> {
            setNodeType(node);
            String script = node.getScript();
            if (isActivityJson(script)) {
                convertWithRawActivity(node);
            } else {
                convertDirectly(node);
            }
        });
        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.FUNCTION_COMPUTE.name();
    }

    private void convertWithRawActivity(WorkflowNode node) {
        try {
            AzureFunctionActivity azureFunctionActivity = AzureFunctionActivity.fromJson(DefaultJsonReader.fromString(node.getScript(), new JsonOptions()));
            //构建 functionCompute 节点的脚本内容
            String functionName = (String) azureFunctionActivity.functionName();
            // The event body always carries headers and body. It adds the linked service reference
            // name and the HTTP method only when they are present. It is then serialized to a
            // string and nested inside the outer JSON.
            JSONObject eventBody = new JSONObject();
            eventBody.put("headers", azureFunctionActivity.headers());
            eventBody.put("body", azureFunctionActivity.body());
            if (azureFunctionActivity.linkedServiceName() != null) {
                eventBody.put("referenceName", azureFunctionActivity.linkedServiceName().referenceName());
            }
            if (azureFunctionActivity.method() != null) {
                eventBody.put("method", azureFunctionActivity.method().getValue());
            }
            JSONObject funcContent = new JSONObject();
            // Fixed invocation settings: default version, the LATEST qualifier and synchronous
            // invocation.
            funcContent.put("qualifierType", "DEFAULT_VERSION");
            funcContent.put("qualifier", "LATEST");
            funcContent.put("functionName", "app");
            funcContent.put("serviceName", functionName);
            funcContent.put("invocationType", "Sync");
            funcContent.put("eventBody", eventBody.toJSONString());
            node.setScript(funcContent.toJSONString());

        } catch (IOException e) {
            log.error("get CopyConvert content from json {}", node.getScript());
        }
    }

    private void convertDirectly(WorkflowNode node) {
    }
}
