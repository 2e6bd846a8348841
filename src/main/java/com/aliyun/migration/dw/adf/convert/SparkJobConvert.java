/*
 * Converts Synapse Spark job definition activity nodes in place into ODPS Spark nodes whose script
 * is a serialized OdpsSparkCode.CodeJson. For each node, convert applies setNodeType, parses the
 * script and maps the activity's class name, files, main file, arguments and sizes onto the code
 * JSON. Version and language come from getVersion and getLanguage. Any exception during a node's
 * mapping is logged, and the node keeps its original activity script.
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
import com.azure.resourcemanager.datafactory.models.SynapseSparkJobDefinitionActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * spark节点转换
 */
public class SparkJobConvert extends DefaultAdfNodeConvert {

    private static final Logger log = LoggerFactory.getLogger(SparkJobConvert.class);

    public SparkJobConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        workflowNodes.forEach(
            x -> {
                setNodeType(x);
                String script = x.getScript();
                try {
                    SynapseSparkJobDefinitionActivity synapseSparkJobDefinitionActivity = SynapseSparkJobDefinitionActivity.fromJson(
                        DefaultJsonReader.fromString(script, new JsonOptions()));

                    // The activity fields are untyped objects, so each one that is present is
                    // turned into text with toString. Absent fields leave the matching code field
                    // unset.
                    Object mainClassName = synapseSparkJobDefinitionActivity.className();
                    List<Object> files = synapseSparkJobDefinitionActivity.filesV2();
                    Object mainFile = synapseSparkJobDefinitionActivity.file();
                    List<Object> arguments = synapseSparkJobDefinitionActivity.arguments();
                    Object driverSize = synapseSparkJobDefinitionActivity.driverSize();
                    Object executorSize = synapseSparkJobDefinitionActivity.executorSize();
                    Object numExecutors = synapseSparkJobDefinitionActivity.numExecutors();

                    OdpsSparkCode.CodeJson sparkJson = new OdpsSparkCode.CodeJson();
                    sparkJson.setVersion(getVersion());
                    sparkJson.setLanguage(getLanguage());

                    // Every filesV2 entry becomes an assist jar, in the same order. An empty or
                    // null list leaves the assist jars unset.
                    if (CollectionUtils.isNotEmpty(files)) {
                        List<String> filesV2 = files
                            .stream().map(Object::toString).toList();
                        List<String> jars = new ArrayList<>(filesV2);
                        sparkJson.setAssistJars(jars);
                    }

                    if (Objects.nonNull(mainFile)) {
                        sparkJson.setMainJar(mainFile.toString());
                    }

                    if (Objects.nonNull(mainClassName)) {
                        sparkJson.setMainClass(mainClassName.toString());
                    }

                    // Null arguments are dropped before joining with commas, so ["a", null, "b"]
                    // gives "a,b".
                    if (CollectionUtils.isNotEmpty(arguments)) {
                        String args = arguments.stream()
                            .filter(Objects::nonNull)
                            .map(Object::toString)
                            .collect(Collectors.joining(","));
                        sparkJson.setArgs(args);

                    }

                    // The driver size, executor size and executor count map to spark.driver.cores,
                    // spark.executor.cores and spark.executor.instances. For example, driverSize 4
                    // gives "spark.driver.cores=4". The configs list is set even when it is empty.
                    List<String> configs = new ArrayList<>();
                    if (Objects.nonNull(driverSize)) {
                        configs.add("spark.driver.cores=" + driverSize.toString());
                    }

                    if (Objects.nonNull(executorSize)) {
                        configs.add("spark.executor.cores=" + executorSize.toString());
                    }

                    if (Objects.nonNull(numExecutors)) {
                        configs.add("spark.executor.instances=" + numExecutors.toString());
                    }

                    // The archive lists are set to new empty lists rather than left unset.
                    sparkJson.setAssistArchives(new ArrayList<>());
                    sparkJson.setArchivesName(new ArrayList<>());
                    sparkJson.setConfigs(configs);

                    // The serialized JSON replaces the activity JSON only after all fields are
                    // mapped, so an exception anywhere above leaves the script unchanged.
                    x.setScript(BwmJsonUtil.toJsonString(sparkJson));

                } catch (Exception e) {
                    log.error("get deleteActivity content from json {}", script, e);
                }
            }
        );

        return workflowNodes;
    }

    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SPARK.name();
    }

    /**
     * This method is public and non-final, so a subclass can change the version written into every
     * converted node.
     */
    public String getVersion() {
        return "3.x";
    }

    /**
     * This method is public and non-final, so a subclass can change the language written into
     * every converted node.
     */
    public String getLanguage() {
        return "java";
    }
}
