/*
 * Converts Spark activities into ODPS Spark nodes whose script is a JSON description of the job.
 * When the script holds activity JSON, it is parsed into the SDK model and a new object is built
 * from it. That object holds a fixed version, the language and main file inferred from the entry
 * path's extension, the arguments joined into one string, and the Spark configuration as key=value
 * strings. This JSON replaces the script; nodes are changed in place and the same list is
 * returned.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.HDInsightSparkActivity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class HDInsightSparkConvert extends DefaultAdfNodeConvert {
    public HDInsightSparkConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes ) {
        workflowNodes.forEach( x -> {
            //设置节点类型
            this.setNodeType(x);

            String script = x.getScript();
            if(isActivityJson(script)){
                convertWithRawActivity(x);
            }else{
                convertDirectly(x);
            }
        });

        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SPARK.name();
    }


    private void convertWithRawActivity( WorkflowNode workflowNode){
        String script = workflowNode.getScript();
        try {
            HDInsightSparkActivity hdInsightSparkActivity = HDInsightSparkActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
            JSONObject sparkContent = new JSONObject();
            // Every generated description carries "3.x" as its version, whatever the source
            // activity specifies.
            sparkContent.put("version","3.x");
            if(hdInsightSparkActivity!=null){
                // entryFilePath is an untyped value cast to String; a non-string value throws, and
                // the catch below leaves the script unchanged.
                if(StringUtils.isNotBlank((String) hdInsightSparkActivity.entryFilePath())){
                    // 判断执行文件语言
                    String entryFilePath  = (String) hdInsightSparkActivity.entryFilePath();
                    // The extension picks the language: "main.py" gives python with mainPy,
                    // "app.jar" gives java with mainJar, and any other extension leaves out both
                    // the language and the main file.
                    if (entryFilePath.endsWith(".py")) {
                        sparkContent.put("language","python");
                        sparkContent.put("mainPy",entryFilePath);
                    } else if (entryFilePath.endsWith(".jar")) {
                        sparkContent.put("language", "java");
                        sparkContent.put("mainJar", entryFilePath);
                    }
                }

                // 转换参数
                if(CollectionUtils.isNotEmpty(hdInsightSparkActivity.arguments())){
                    StringBuilder sb = new StringBuilder();
                    hdInsightSparkActivity.arguments().forEach(x->{
                        sb.append(x).append(" ");
                    });
                    // Arguments are joined with single spaces and the trailing space is cut, so
                    // ["--mode","full"] gives "--mode full"; each argument is appended in its
                    // string form.
                    sparkContent.put("args",sb.toString().substring(0,sb.length()-1));
                }

                // SparkConf
                if(MapUtils.isNotEmpty(hdInsightSparkActivity.sparkConfig())){
                    JSONArray jsonConfigs = new JSONArray();
                    hdInsightSparkActivity.sparkConfig().forEach( (k, v)->{
                        // Each config entry becomes one "key=value" string, e.g.
                        // spark.executor.memory=4g, in the map's iteration order.
                        jsonConfigs.add(k+"="+v);
                    } );
                    sparkContent.put("configs",jsonConfigs);
                }

            }
            workflowNode.setScript(sparkContent.toJSONString());
        } catch (Exception e) {
            log.error("get deleteActivity content from json {}",script);
        }
    }

    private void convertDirectly( WorkflowNode workflowNode ){
        workflowNode.getScript();
    }
}
