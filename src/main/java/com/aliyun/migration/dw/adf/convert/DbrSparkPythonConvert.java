/*
 * Converts Data Factory Databricks Spark Python activities into ODPS Spark nodes with a python
 * main file, returning new node copies. convert deep-copies each node, sets the ODPS_SPARK type on
 * the copy and routes by isActivityJson. A script with "type" and "name" goes to
 * convertWithRawActivity, which only logs, so that copy keeps its original script. Any other
 * script goes to convertDirectly, which reads parameters, pythonFile and libraries from it as
 * JSON. The inherited convert of DbrSparkJarConvert is replaced here, not called.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbrSparkPythonConvert extends DbrSparkJarConvert{
    private static final Logger log = LoggerFactory.getLogger(DbrSparkPythonConvert.class);

    public DbrSparkPythonConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Only copies are returned, so the input nodes stay untouched; a failed copy is logged and
        // skipped.
        List<WorkflowNode> res = new ArrayList<>();
        workflowNodes.forEach(node -> {
            WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(node, WorkflowNode.class);
            if (Objects.isNull(tgtworkflowNode)) {
                log.error("not copy WorkflowNode {}", node.getNodeName());
                return;
            }
            //设置类型
            setNodeType(tgtworkflowNode);
            //根据数据类型，调整节点内容
            if (isActivityJson(node.getScript())) {
                convertWithRawActivity(tgtworkflowNode);
            } else {
                convertDirectly(tgtworkflowNode);
            }
            //添加到结果列表
            res.add(tgtworkflowNode);
        });
        return res;
    }

    @Override
    protected String getLanguage() {
        return "python";
    }

    @Override
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SPARK.name();
    }

    private void convertDirectly(WorkflowNode node) {
        // The script must parse as a JSON object here; fields missing from it are left out of the
        // output.
        JSONObject rawScript = JSONObject.parseObject(node.getScript());
        //根据规则，构造ODPS SPARK代码包节点
        //构造dataworks packages.json结构
        JSONObject sparkContent = new JSONObject();
        //version
        sparkContent.put("version", "3.x");
        //language
        sparkContent.put("language", "python");
        //args拼成一个字符串
        if (rawScript.containsKey("parameters") && CollectionUtils.isNotEmpty(rawScript.getJSONArray("parameters"))) {
            // Parameters are joined with spaces, e.g. ["--date", "x"] gives "--date x", unlike the
            // comma join in DbrSparkJarConvert.
            sparkContent.put("args", String.join(" ",rawScript.getJSONArray("parameters").toList(String.class)));
        }
        //mainPy
        if (rawScript.containsKey("pythonFile")) {
            String pythonFile = rawScript.getString("pythonFile");
            //去掉pythonFile 前的abfs路径
            if (pythonFile.contains("/")){
                // Keeps only the text after the last "/", e.g. "dbfs:/code/main.py" becomes
                // "main.py".
                pythonFile = pythonFile.substring(pythonFile.lastIndexOf("/")+1);
            }
            sparkContent.put("mainPy", pythonFile);
        }
        //assistPys
        if (rawScript.containsKey("libraries") && CollectionUtils.isNotEmpty(rawScript.getJSONArray("libraries"))) {
            List<String> assistPys = new ArrayList<>();
            //遍历数组，convert压缩包路径
            rawScript.getJSONArray("libraries").toList(String.class).forEach(library -> {
                //library是json 字符串，需要解析
                JSONObject libraryJson = JSONObject.parseObject(library);
                //判断是否包含jar包
                if (libraryJson.containsKey("jar")) {
                    String jarFile = libraryJson.getString("jar");
                    // dbfs:///data/code/xxx.jar 只需要取出jar包名称
                    if (jarFile.contains("/")) {
                        jarFile = jarFile.substring(jarFile.lastIndexOf("/")+1);
                    }
                    assistPys.add(jarFile);
                }
                //判断是否包含whl包
                if (libraryJson.containsKey("whl")) {
                    String whlFile = libraryJson.getString("whl");
                    // dbfs:///data/code/xxx.whl 只需要取出whl包名称
                    if (whlFile.contains("/")) {
                        whlFile = whlFile.substring(whlFile.lastIndexOf("/")+1);
                    }
                    assistPys.add(whlFile);
                }
            });
            sparkContent.put("assistPys", assistPys);
        }
        node.setScript(sparkContent.toJSONString());
    }

    /**
     * 待确认
     *
     * @param node
     */
    private void convertWithRawActivity(WorkflowNode node) {
        // The script is not changed, so the node keeps the raw activity JSON under the ODPS_SPARK
        // type.
        log.info("convertWithRawActivity node:{}",node.getNodeName());
    }
}
