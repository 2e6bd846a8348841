/*
 * Rewrites Data Factory Databricks Spark JAR activities as ODPS Spark code JSON, editing the given
 * nodes in place and returning the same list. For each node, convert first sets the ODPS_SPARK
 * type and then parses the script with the Azure DatabricksSparkJarActivity model. It maps the
 * libraries, main class and parameters onto an OdpsSparkCode.CodeJson and stores that JSON as the
 * new script. getLanguage and getVersion are hooks that fill the language and version, so a
 * subclass can change them without touching convert.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.dataworks.common.spec.domain.dw.codemodel.OdpsSparkCode;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.azure.json.JsonOptions;
import com.azure.json.implementation.DefaultJsonReader;
import com.azure.resourcemanager.datafactory.models.DatabricksSparkJarActivity;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbrSparkJarConvert extends DefaultAdfNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(DbrSparkJarConvert.class);
    public DbrSparkJarConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach(x->{
            //设置类型
            setNodeType(x);
            //获取ADF SPARK JAR 参数
            String script = x.getScript();
            try {
                // Any exception while parsing or building is logged with its cause. The node then
                // keeps its original script, but its type is already changed.
                DatabricksSparkJarActivity dbrSparkJarActivity = DatabricksSparkJarActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                Object mainClassName = dbrSparkJarActivity.mainClassName();
                List<Map<String, Object>> libraries = dbrSparkJarActivity.libraries();
                List<Object> parameters = dbrSparkJarActivity.parameters();
                //组成sparksJson
                OdpsSparkCode.CodeJson sparkJson = new OdpsSparkCode.CodeJson();
                sparkJson.setVersion(getVersion());
                sparkJson.setLanguage(getLanguage());
                //提取主类和辅类
                if (CollectionUtils.isNotEmpty(libraries)){
                    // Each library map with a "jar" key contributes its file name through
                    // Paths.getFileName, e.g. "dbfs:/libs/app.jar" gives "app.jar"; libraries
                    // without "jar" are skipped.
                    List<String> jars = new ArrayList<>();
                    for (Map<String, Object> libraryMap : libraries) {
                        if (libraryMap.containsKey("jar")){
                            Object jarUrl = libraryMap.get("jar");
                            Path p = Paths.get(jarUrl.toString());
                            // setMainJar runs for every jar, so with a.jar then b.jar the main jar
                            // ends up as b.jar, while assistJars lists both.
                            sparkJson.setMainJar(p.getFileName().toString());
                            jars.add(p.getFileName().toString());
                        }
                    }
                    sparkJson.setAssistJars(jars);
                }
                //填充main class
                if (Objects.nonNull(mainClassName)){
                    sparkJson.setMainClass(mainClassName.toString());
                }
                //填充args
                if (CollectionUtils.isNotEmpty(parameters)){
                    // Null parameters are dropped and the rest joined with commas, e.g. ["in",
                    // null, 3] gives "in,3".
                    String args = parameters.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
                    sparkJson.setArgs(args);
                }
                // Archive lists are always written as empty lists.
                sparkJson.setAssistArchives(new ArrayList<>());
                sparkJson.setArchivesName(new ArrayList<>());
                //content 为 json格式
                x.setScript(BwmJsonUtil.toJsonString(sparkJson));
            }catch (Exception e){
                log.error("get deleteActivity content from json {}",script,e);
            }
        });
        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SPARK.name();
    }

    /**
     * Overridable hook for the code language; java unless a subclass overrides it.
     */
    protected String getLanguage(){
        return "java";
    }

    /**
     * Overridable hook for the Spark version written into the code JSON.
     */
    protected String getVersion(){
        return "3.x";
    }
}
