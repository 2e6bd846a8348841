/*
 * Rewrites each MapReduce activity's script into a resource reference to the jar file named by its
 * jarFilePath and tags the node as ODPS MR. Nodes are changed in place and the same list is
 * returned. Any failure leaves a node's script as the raw activity JSON.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.HDInsightMapReduceActivity;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * MapReduce activities become ODPS MR nodes whose script references the activity's jar as a
 * resource.
 */
@Slf4j
public class HDInsightMapReduceConvert extends DefaultAdfNodeConvert {

    public HDInsightMapReduceConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes ) {
        workflowNodes.forEach( x -> {
            //设置节点类型
            this.setNodeType(x);

            String script = x.getScript();
            try {
                HDInsightMapReduceActivity mapReduceActivity = HDInsightMapReduceActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                mapReduceActivity.arguments();
                mapReduceActivity.className();
                Object filePath = mapReduceActivity.jarFilePath();
                String fileName = extractFileNameFromPath(filePath);
                mapReduceActivity.jarLibs();
                StringBuilder scriptBuilder = new StringBuilder();
                // For a jarFilePath of "jars/wordcount.jar" the script becomes
                // "--@resource_reference{wordcount.jar}" followed by a newline.
                scriptBuilder.append(String.format("--@resource_reference{%s}",fileName));
                scriptBuilder.append("\n");
                scriptBuilder.append("");
                x.setScript(scriptBuilder.toString());
            } catch (Exception e) {
                log.error("get deleteActivity content from json {}",script);
            }
        });

        return workflowNodes;
    }

    private String extractFileNameFromPath(Object path){
        if(Objects.nonNull(path)){
            String pathStr = path.toString();
            return pathStr.substring(pathStr.lastIndexOf("/")+1);
        }
        return "";
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_MR.name();
    }

}
