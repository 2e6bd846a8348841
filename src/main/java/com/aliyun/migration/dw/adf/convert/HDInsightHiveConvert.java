/*
 * Converts Hive activities into ODPS SQL nodes whose script is replaced by the activity's script
 * path, so the node refers to the script file instead of holding activity JSON. Nodes are changed
 * in place and the same list is returned.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.HDInsightHiveActivity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HDInsightHiveConvert extends DefaultAdfNodeConvert {
    public HDInsightHiveConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes ) {
        workflowNodes.forEach( x -> {
            //设置节点类型
            this.setNodeType(x);

            String script = x.getScript();
            try {
                HDInsightHiveActivity hiveActivity = HDInsightHiveActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                Object hiveScriptPath = hiveActivity.scriptPath();
                // scriptPath is an untyped value stored through toString; if the activity has
                // none, the call throws and the catch below leaves the raw activity JSON in place.
                x.setScript(hiveScriptPath.toString());
            } catch (Exception e) {
                log.error("get deleteActivity content from json {}",script);
            }
        });

        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SQL.name();
    }
}
