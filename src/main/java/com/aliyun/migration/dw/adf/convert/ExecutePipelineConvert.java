/*
 * Turns activities that run another pipeline into sub-process nodes that point at the called
 * pipeline's converted workflow. convert updates each node in place and returns the same list. For
 * scripts holding activity JSON, convertWithRawActivity parses the activity and finds the target
 * workflow in the task context's project package. It then copies the call parameters into the
 * node's parameter map and replaces the script with the target's workflow ID.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.ExecutePipelineActivity;
import com.azure.resourcemanager.datafactory.models.PipelineReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ExecutePipelineConvert extends DefaultAdfNodeConvert {
    public ExecutePipelineConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes ) {
        workflowNodes.forEach( node ->{
            // 设置节点类型
            setNodeType(node);

            String script = node.getScript();

            if( isActivityJson(script) ){
                // 原始json
                convertWithRawActivity(node);

            }else{
                // 代码内容
                convertDirectly(node);
            }
        });

        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS.name();
    }

    private void convertWithRawActivity( WorkflowNode node ){
        String script = node.getScript();

        try {
            ExecutePipelineActivity executePipelineActivity = ExecutePipelineActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
            PipelineReference pipeline = executePipelineActivity.pipeline();
            String subPipelineName = pipeline.referenceName();
            List<Workflow> workflowList = taskContext.getWorkflowProjectPackage().getWorkflowList();
            // Names are compared case-insensitively, so a reference to "LoadSales" resolves to a
            // workflow named "loadsales"; if several match, the first in package order is used.
            List<Workflow> subWorkflowList = workflowList.stream()
                    .filter(x -> x.getWorkflowName().equalsIgnoreCase(subPipelineName)).toList();
            if (CollectionUtils.isEmpty(subWorkflowList)) {
                log.error("[subprocess-node-handle] : not found subpipeline {}",subPipelineName);
                // Returning here skips both the parameter copy and the script rewrite, so the node
                // keeps its raw activity JSON.
                return;
            }
            Workflow subWorkflow = subWorkflowList.get(0);
            //here put params
            Map<String, Object> parameters = executePipelineActivity.parameters();
            if(parameters != null){
                //here pull params
                Map<String, Object> paramMap = node.getParamMap();
                // A node without a parameter map gets a new one, which is attached to the node
                // only after all entries are copied.
                if(null == paramMap){
                    paramMap = new HashMap<>();
                }

                for (Map.Entry<String, Object> stringObjectEntry : parameters.entrySet()) {
                    String key = stringObjectEntry.getKey();
                    Object value = stringObjectEntry.getValue();
                    String valueStr = "";
                    // An Expression object yields its value text. Any other object type, a missing
                    // expression value or a null value yields an empty string. A plain value uses
                    // toString.
                    if (Objects.nonNull(value) && value instanceof Map<?,?> valueMap) {
                        Object type = valueMap.get("type");
                        if (Objects.nonNull(type)) {
                            if ("Expression".equalsIgnoreCase(type.toString())) {
                                Object valueObject = valueMap.get("value");
                                if (Objects.nonNull(valueObject)) {
                                    valueStr = valueObject.toString();
                                    // An expression is rewritten into a workflow variable only
                                    // when it starts with the pipeline-parameter reference, e.g.
                                    // "@pipeline().parameters.bizDate" becomes
                                    // "${workflow.bizDate}". An expression such as
                                    // "@concat(pipeline().parameters.x,'a')" is copied verbatim.
                                    if (valueStr.startsWith("@pipeline().parameters")) {
                                        valueStr = valueStr.replace("@pipeline().parameters.","workflow.");
                                        valueStr= "${"+valueStr+"}";
                                    }
                                }
                            }

                        }
                    } else if (Objects.nonNull(value)) {
                        valueStr = value.toString();
                    }

                    // Blank keys are dropped; an existing entry with the same key is overwritten
                    // by the activity's value.
                    if (StringUtils.isNoneBlank(key)) {
                        paramMap.put(key, valueStr);
                    }
                }
                node.setParamMap(paramMap);
            }

            // The script now holds the target workflow's ID instead of JSON, which is what links
            // this node to its sub-process.
            node.setScript(subWorkflow.getWorkflowId());
        } catch (IOException e) {
            log.error("get AppendVariableActivity content from json {}",script);
        }
    }

    private void convertDirectly( WorkflowNode node ){

    }

}
