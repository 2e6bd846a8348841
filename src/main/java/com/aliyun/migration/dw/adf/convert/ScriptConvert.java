/*
 * Converts data factory Script activity nodes in place to the ODPS SQL type, replacing each node's
 * activity JSON with the text of its script blocks. For each node, convert applies setNodeType,
 * parses the script as a ScriptActivity and concatenates the block texts in order, then returns
 * the input list.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.ScriptActivity;
import com.azure.resourcemanager.datafactory.models.ScriptActivityScriptBlock;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptConvert extends DefaultAdfNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(ScriptConvert.class);

    public ScriptConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach(
            node -> {
                setNodeType(node);
                String script = node.getScript();
                try {
                    ScriptActivity scriptActivity = ScriptActivity.fromJson(
                        DefaultJsonReader.fromString(script, new JsonOptions()));

                    List<ScriptActivityScriptBlock> scripts = scriptActivity.scripts();
                    // Each non-null block text is followed by a newline, so blocks "a" and "b"
                    // give "a\nb\n". An empty block list gives an empty script.
                    StringBuilder sqlBuilder = new StringBuilder();
                    for (ScriptActivityScriptBlock scriptBlock : scripts) {
                        Object textObj = scriptBlock.text();
                        if (Objects.nonNull(textObj)) {
                            sqlBuilder.append(textObj).append("\n");
                        }
                    }

                    node.setScript(sqlBuilder.toString());
                } catch (IOException e) {
                    // A parse failure is only logged with the workflow and node names. The node
                    // keeps its activity JSON, although its type has already been changed above.
                    log.error("get AppendVariableActivity content from json error {} {}", node.getWorkflowName(), node.getNodeName());
                }
            }
        );

        return workflowNodes;
    }


    /**
     * Supplies the ODPS SQL type that setNodeType applies, taken from the enum constant's name().
     */
    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SQL.name();
    }
}
