/*
 * Rewrites Data Factory Delete activities as shell nodes, editing the given nodes in place.
 * convert sets the DIDE_SHELL type and parses the script into a DeleteActivity. When the task
 * context has a project package and the activity references a dataset, it looks up the datasource
 * of that name and copies its "adfDataSetValue" custom property into the activity description. It
 * then serializes the activity back into the script.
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
import com.azure.resourcemanager.datafactory.models.DeleteActivity;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteConvert extends DefaultAdfNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(DeleteConvert.class);


    public DeleteConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach(x->{
            //设置类型
            setNodeType(x);
            //取得删除语句/shell命令
            String script = x.getScript();
            try {
                //获取Delete配置结构
                DeleteActivity deleteActivity = DeleteActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                // deleteActivity 中的 dataset 是一个引用，需要通过workflow 获取具体内容
                WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
                DatasetReference dataset = deleteActivity.dataset();
                if(Objects.nonNull(workflowProjectPackage) && Objects.nonNull(dataset)){
                    List<WorkflowDatasource> datasources = workflowProjectPackage.getDatasources();
                    // Names are compared ignoring case and the first match wins; with no match the
                    // description is left unchanged.
                    WorkflowDatasource workflowDatasource = datasources.stream().filter(y -> y.getName().equalsIgnoreCase(dataset.referenceName())).findFirst().orElse(null);
                    if(Objects.nonNull(workflowDatasource)){
                        Map<String, Object> customProperties = workflowDatasource.getCustomProperties();
                        Object datasetJson = customProperties.get("adfDataSetValue");
                        if(Objects.nonNull(datasetJson)){
                            //存入description中
                            deleteActivity.withDescription(datasetJson.toString());
                        }
                    }
                }
                // Serialized even when no dataset was found, so on success the script is always
                // rewritten from the DeleteActivity model.
                x.setScript(deleteActivity.toJsonString());
            }catch (Exception e){
                log.error("get deleteActivity content from json {}",script);
            }
        });
        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.DIDE_SHELL.getName();
    }


}
