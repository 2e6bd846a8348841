/*
 * Turns workflow nodes that hold notebooks into DataWorks notebook JSON, working on new copies
 * rather than on the input nodes. convert deep-copies each node and sets the NOTEBOOK type through
 * the inherited setNodeType/getNodeType pair. It then uses isActivityJson on the script to pick a
 * path: convertWithRawActivity for a JSON object with "type" and "name", otherwise
 * convertDirectly, which reads the text as a Databricks source export split by "# COMMAND
 * ----------" markers. Both paths rebuild the cells with metadata.dataworks.nodeType and write the
 * result back with setScript.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbrNoteBookConvert extends DefaultAdfNodeConvert {
    private static final Logger log = LoggerFactory.getLogger(DbrNoteBookConvert.class);

    public DbrNoteBookConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Only copies go into the result, so callers keep their original nodes unchanged; a node
        // whose copy fails is logged and left out, so the result can be shorter than the input.
        List<WorkflowNode> res = new ArrayList<>();
        workflowNodes.forEach(node -> {
            WorkflowNode tgtworkflowNode = BwmJsonUtil.deepCopy(node, WorkflowNode.class);
            if (Objects.isNull(tgtworkflowNode)){
                log.error("not copy WorkflowNode {}",node.getNodeName());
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
    protected String getNodeType(WorkflowNode node) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.NOTEBOOK.name();
    }

    /**
     * 待确认 databricks notebook
     * SQL→%sql
     * Python→%python
     * Scala→%scala
     * R→%r
     * <p>
     *     A scala template
     *     # %md## Test
     * R Template
     * # %run "/SparkR deep/Includes"
     *
     * @param node
     */
    private void convertWithRawActivity(WorkflowNode node) {
        // Stays null when parsing fails; the error is logged, and the null check below then leaves
        // the copy's script as it was.
        JSONObject notebookJson = null;
        //目标的Notebook json
        try {
            notebookJson = JSON.parseObject(node.getScript());
        } catch (Exception e) {
            log.error("parse dbr notebook content json error node:{} workflow:{}",node.getNodeName(),node.getWorkflowName(),e);
        }
        JSONObject resNotebookJson = new JSONObject();
        if (notebookJson!=null) {
            //获取默认脚本文件语言
            String defaultFormat = "python";
            //判断notebook内容中是否有metadata.language_info.name
            if (notebookJson.containsKey("metadata")){
                JSONObject notebookMeta = notebookJson.getJSONObject("metadata");
                if (notebookMeta.containsKey("language_info")) {
                    // If language_info has no "name", defaultFormat becomes null, and cells
                    // without a magic line then fall through to the python branch below.
                    defaultFormat = notebookMeta.getJSONObject("language_info").getString("name");
                }
            }
            //遍历cell进行处理
            JSONArray resCells = new JSONArray();
            // Without a "cells" key resNotebookJson stays empty, so the script is rewritten as
            // "{}".
            if (notebookJson.containsKey("cells")) {
                JSONArray notebookCells = notebookJson.getJSONArray("cells");
                for (int i = 0; i < notebookCells.size(); i++){
                    JSONObject notebookCell = notebookCells.getJSONObject(i);
                    JSONObject resNotebookCell = new JSONObject();
                    //填入cell_type
                    resNotebookCell.put("cell_type", notebookCell.getString("cell_type"));
                    //如果包含source，对cell进行分类处理
                    if (notebookCell.containsKey("source")){
                        JSONArray sourceArr = notebookCell.getJSONArray("source");
                        String headStr = "";
                        if (!sourceArr.isEmpty()){
                            // Only the first source line is inspected, e.g. "%sql\n".
                            headStr = sourceArr.getString(0);
                        }
                        // A cell magic such as "%sql" decides the cell's language; without one the
                        // notebook language does.
                        String cellFormat = StringUtils.startsWith(headStr, "%") ? headStr.substring(1).trim() : defaultFormat;
                        //构造metadata
                        JSONObject resCellMetaJson = new JSONObject();
                        //构造nodeType
                        if ("sql".equalsIgnoreCase(cellFormat)) {
                            JSONObject dwCellMetaJson = new JSONObject();
                            dwCellMetaJson.put("nodeType", "ODPS_SQL");
                            resCellMetaJson.put("dataworks", dwCellMetaJson);
                        }
                        //构造python类型
                        else if ("python".equalsIgnoreCase(cellFormat)) {
                            JSONObject dwCellMetaJson = new JSONObject();
                            dwCellMetaJson.put("nodeType", "python");
                            resCellMetaJson.put("dataworks", dwCellMetaJson);
                        }
                        //构造markdown类型
                        else if ("markdown".equalsIgnoreCase(cellFormat)) {
                            JSONObject dwCellMetaJson = new JSONObject();
                            dwCellMetaJson.put("nodeType", "markdown");
                            resCellMetaJson.put("dataworks", dwCellMetaJson);
                        }
                        //非上述类型，替换为python
                        else {
                            JSONObject dwCellMetaJson = new JSONObject();
                            dwCellMetaJson.put("nodeType", "python");
                            resCellMetaJson.put("dataworks", dwCellMetaJson);
                        }
                        //赋值metadata
                        resNotebookCell.put("metadata", resCellMetaJson);
                        //赋值source
                        resNotebookCell.put("source", sourceArr);
                        //赋值空outputs
                        resNotebookCell.put("outputs",new JSONArray());
                        //加入resCells
                        resCells.add(resNotebookCell);
                    }
                }
                //将相应的内容加入到notebook json中
                resNotebookJson.put("cells",resCells);
                // nbformat values are copied from the input as given, while notebook-level
                // metadata is replaced by an empty object, losing the language_info read above.
                resNotebookJson.put("nbformat",notebookJson.getInteger("nbformat"));
                resNotebookJson.put("nbformat_minor",notebookJson.getInteger("nbformat_minor"));
                resNotebookJson.put("metadata", new JSONObject());
            }
            //将json回写到workflowNode中
            node.setScript(resNotebookJson.toJSONString());
        }
    }

    /**
     * 处理Notebook中不是json的情况，按照格式转换即可
     *
     * @param node
     */
    private void convertDirectly(WorkflowNode node) {
        String notebookContentPy = node.getScript();
        JSONObject dwNoteBookJson = new JSONObject();
        JSONArray cellList = new JSONArray();
        if (StringUtils.isNotBlank(notebookContentPy)){
            //去掉第一行Databricks notebook source 说明
            notebookContentPy = notebookContentPy.substring(notebookContentPy.indexOf("\n")+1);
            //根据# COMMAND分离出不同的cell
            String[] commandArr = notebookContentPy.split("\n\n# COMMAND ----------\n\n");
            if (commandArr.length > 0){
                for (String command : commandArr) {
                    //去掉左右两端的空格
                    command = command.trim();
                    // Blank pieces, such as one left by a trailing separator, produce no cell.
                    if (StringUtils.isNotBlank(command)){
                        //获取首行判断脚本类型; a single-line cell is both its head and its content
                        String commandHead = StringUtils.substringBefore(command, "\n");
                        //去掉首行type说明
                        String commandContent = command.substring(command.indexOf("\n")+1);
                        //去掉注释
                        commandContent = commandContent.replace("# MAGIC ","");
                        //初始化cell
                        JSONObject cell = new JSONObject();
                        //初始化metadata
                        cell.put("metadata",new JSONObject());
                        //初始化metadata -> dataworks
                        cell.getJSONObject("metadata").put("dataworks",new JSONObject());
                        //初始化metadata -> vscode
                        cell.getJSONObject("metadata").put("vscode",new JSONObject());
                        // The head must equal a case exactly, with no trailing text; any other
                        // head, such as "# MAGIC %md", makes a markdown cell.
                        switch (commandHead){
                            case "# python":
                                cell.put("cell_type","code");
                                cell.getJSONObject("metadata").getJSONObject("dataworks").put("nodeType","python");
                            break;
                            // Scala and R have no cell type here, so they are tagged python and
                            // get a leading comment line saying the cell came from such a script
                            // and needs rework.
                            case "# MAGIC %scala":
                                cell.put("cell_type","code");
                                cell.getJSONObject("metadata").getJSONObject("dataworks").put("nodeType","python");
                                commandContent = "# 本Cell是原ADF NOTEBOOK SCALA 脚本，需改造\n" + commandContent;
                                break;
                            case "# MAGIC %r":
                                cell.put("cell_type","code");
                                cell.getJSONObject("metadata").getJSONObject("dataworks").put("nodeType","python");
                                commandContent = "# 本Cell是原ADF NOTEBOOK R 脚本，需改造\n" + commandContent;
                                break;
                            case "# MAGIC %sql":
                                cell.put("cell_type","code");
                                cell.getJSONObject("metadata").getJSONObject("dataworks").put("nodeType","ODPS_SQL");
                                cell.getJSONObject("metadata").getJSONObject("vscode").put("language","odps-sql");
                                break;
                            default:
                                cell.put("cell_type","markdown");
                                cell.getJSONObject("metadata").getJSONObject("dataworks").put("nodeType","markdown");
                                break;
                        }
                        //填入脚本内容source
                        cell.put("source",new JSONArray());
                        // The whole cell text goes in as one source string, not one entry per
                        // line.
                        cell.getJSONArray("source").add(commandContent);
                        //加入cell集合
                        cellList.add(cell);
                    }
                }
            }
        }
        // Written even for a blank script, giving a notebook with an empty cell list.
        dwNoteBookJson.put("cells",cellList);
        dwNoteBookJson.put("metadata",new JSONObject());
        dwNoteBookJson.getJSONObject("metadata").put("dataworks",new JSONObject());
        dwNoteBookJson.getJSONObject("metadata").getJSONObject("dataworks").put("language_info","python");
        // nbformat 4.5 is fixed here, unlike the raw-activity path, which copies the input's
        // values.
        dwNoteBookJson.put("nbformat",4);
        dwNoteBookJson.put("nbformat_minor",5);
        node.setScript(dwNoteBookJson.toJSONString());
    }
}
