/*
 * Types each node as DI and replaces its script with the default DI template, switched to wizard
 * mode. Scripts recognised as activity JSON are first parsed as a CopyActivity. The output in that
 * path is built from the same template as in the direct path, so both paths produce an identical
 * script.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.CodeModeType;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIConfigTemplate;
import com.aliyun.dataworks.migrationx.transformer.core.sqoop.DIJsonProcessor;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.CopyActivity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy 活动节点转换
 */
public class CopyConvert extends DefaultAdfNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(CopyConvert.class);

    public CopyConvert(TaskContext taskContext, Workflow workflow) {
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
        return DataWorksNodeTypeUtils.CustomCodeProgramType.DI.name();
    }

    private void convertWithRawActivity(WorkflowNode node) {
        try {
            // A parse failure is only logged, and the template script below is written regardless
            // of the outcome.
            CopyActivity.fromJson(DefaultJsonReader.fromString(node.getScript(), new JsonOptions()));
        } catch (IOException e) {
            log.error("get CopyConvert content from json {}", node.getScript());
        }
        DIJsonProcessor diProcessor = DIJsonProcessor.from(DIConfigTemplate.DI_CODE_TEMPLATE);
        // Setting extend.mode to the wizard value marks the DI script as wizard-mode rather than
        // code-mode.
        diProcessor.set("extend.mode", CodeModeType.WIZARD.getValue());
        node.setScript(diProcessor.toJSON());
    }

    /**
     * Applies the same template as the activity-JSON path, but without parsing the script first.
     */
    private void convertDirectly(WorkflowNode node) {
        // 设置向导式的默认值
        DIJsonProcessor diProcessor = DIJsonProcessor.from(DIConfigTemplate.DI_CODE_TEMPLATE);
        diProcessor.set("extend.mode", CodeModeType.WIZARD.getValue());
        node.setScript(diProcessor.toJSON());
    }
}
