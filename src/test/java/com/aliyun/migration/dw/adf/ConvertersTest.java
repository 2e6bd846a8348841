package com.aliyun.migration.dw.adf;

import static com.aliyun.migration.dw.adf.AdfTestSupport.act;
import static com.aliyun.migration.dw.adf.AdfTestSupport.convert;
import static com.aliyun.migration.dw.adf.AdfTestSupport.datasource;
import static com.aliyun.migration.dw.adf.AdfTestSupport.find;
import static com.aliyun.migration.dw.adf.AdfTestSupport.node;
import static com.aliyun.migration.dw.adf.AdfTestSupport.q;
import static com.aliyun.migration.dw.adf.AdfTestSupport.rel;
import static com.aliyun.migration.dw.adf.AdfTestSupport.workflow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * One test per activity converter, each driven through Adf2DwConverter.convertSelf.
 */
class ConvertersTest {

    private static WorkflowNode one(String type, String typeProperties) {
        return find(convert(node("n1", type, act("n1", type, typeProperties))), "n1");
    }

    private static JSONObject json(WorkflowNode node) {
        return JSONObject.parseObject(node.getScript());
    }

    private static List<String> cellTypes(WorkflowNode node) {
        return json(node).getJSONArray("cells").toList(JSONObject.class).stream()
            .map(x -> x.getJSONObject("metadata").getJSONObject("dataworks").getString("nodeType")).toList();
    }

    @Test
    void copyBecomesWizardModeDataIntegration() {
        WorkflowNode node = one("Copy", "{'source':{'type':'AzureSqlSource'},'sink':{'type':'AzureSqlSink'}}");
        assertEquals("DI", node.getNodeType());
        assertEquals("wizard", json(node).getJSONObject("extend").getString("mode"));
        assertEquals(2, json(node).getJSONArray("steps").size());
    }

    @Test
    void executePipelineCallsTheSubWorkflowAndRewritesParameters() {
        String script = act("Exec1", "ExecutePipeline", "{'pipeline':{'referenceName':'childpipeline',"
            + "'type':'PipelineReference'},'parameters':{'day':{'value':'@pipeline().parameters.day',"
            + "'type':'Expression'},'fixed':'v','other':{'value':'x','type':'Literal'}}}");
        Workflow main = convert(List.of(), workflow("w1", "Main", List.of(node("Exec1", "ExecutePipeline", script))),
            workflow("w2", "ChildPipeline", List.of())).getWorkflowList().get(0);

        WorkflowNode node = find(main, "Exec1");
        assertEquals("SUB_PROCESS", node.getNodeType());
        assertEquals("w2", node.getScript());
        assertEquals(Map.of("day", "${workflow.day}", "fixed", "v", "other", ""), node.getParamMap());
    }

    @Test
    void executePipelineWithoutMatchingWorkflowKeepsItsScript() {
        String script = act("Exec1", "ExecutePipeline", "{'pipeline':{'referenceName':'Missing','type':'PipelineReference'}}");
        WorkflowNode node = find(convert(node("Exec1", "ExecutePipeline", script)), "Exec1");
        assertEquals("SUB_PROCESS", node.getNodeType());
        assertEquals(script, node.getScript());
        assertNull(node.getParamMap());
    }

    @Test
    void databricksSparkPythonBuildsPythonSparkCodeFromItsScriptAndLeavesTheInputNode() {
        String script = q("{'pythonFile':'dbfs:/code/main.py','parameters':['--n','5'],"
            + "'libraries':['{\\'whl\\':\\'dbfs:/lib/a.whl\\'}','{\\'jar\\':\\'dbfs:/lib/b.jar\\'}']}");
        WorkflowNode input = node("Py1", "DatabricksSparkPython", script);
        WorkflowNode node = find(convert(input), "Py1");

        assertEquals("ODPS_SPARK", node.getNodeType());
        assertEquals(JSONObject.parseObject(q("{'version':'3.x','language':'python','args':'--n 5',"
            + "'mainPy':'main.py','assistPys':['a.whl','b.jar']}")), json(node));
        assertEquals(script, input.getScript());
    }

    @Test
    void databricksSparkJarTakesTheLastJarAsMain() {
        WorkflowNode node = one("DatabricksSparkJar", "{'mainClassName':'org.Main','parameters':['a',3],"
            + "'libraries':[{'jar':'dbfs:/x.jar'},{'egg':'e.egg'},{'jar':'dbfs:/y.jar'}]}");
        assertEquals("ODPS_SPARK", node.getNodeType());
        assertEquals(JSONObject.parseObject(q("{'version':'3.x','language':'java','mainJar':'y.jar',"
            + "'mainClass':'org.Main','args':'a,3','assistJars':['x.jar','y.jar'],'assistArchives':[],"
            + "'archivesName':[]}")), json(node));
    }

    @Test
    void hdInsightSparkChoosesLanguageFromTheEntryFile() {
        WorkflowNode node = one("HDInsightSpark", "{'rootPath':'r','entryFilePath':'job.jar','arguments':['a','b'],"
            + "'sparkConfig':{'k':'v'}}");
        assertEquals("ODPS_SPARK", node.getNodeType());
        assertEquals(JSONObject.parseObject(q("{'version':'3.x','language':'java','mainJar':'job.jar',"
            + "'args':'a b','configs':['k=v']}")), json(node));
    }

    @Test
    void sparkJobBuildsSparkCodeWithSizeConfigs() {
        WorkflowNode node = one("SparkJob", "{'sparkJob':{'referenceName':'j','type':'SparkJobDefinitionReference'},"
            + "'file':'abfss://c@a/main.jar','className':'org.Job','args':['x',null,'y'],'filesV2':['f.jar'],'driverSize':'4',"
            + "'numExecutors':2}");
        assertEquals("ODPS_SPARK", node.getNodeType());
        assertEquals(JSONObject.parseObject(q("{'version':'3.x','language':'java','mainJar':'abfss://c@a/main.jar',"
            + "'mainClass':'org.Job','args':'x,y','assistJars':['f.jar'],'assistArchives':[],'archivesName':[],"
            + "'configs':['spark.driver.cores=4','spark.executor.instances=2']}")), json(node));
    }

    @Test
    void notebookExportIsSplitIntoCellsByLanguage() {
        String export = "# Databricks notebook source\n# python\nprint(1)\n\n# COMMAND ----------\n\n"
            + "# MAGIC %sql\n# MAGIC select 1\n\n# COMMAND ----------\n\n# MAGIC %scala\n# MAGIC val a = 1\n\n"
            + "# COMMAND ----------\n\n# MAGIC %md\n# MAGIC # Title\n\n# COMMAND ----------\n\n# MAGIC %md Note";
        WorkflowNode input = node("Nb1", "DatabricksNotebook", export);
        Workflow converted = convert(input, node("Nb2", "SynapseNotebook", q("{'name':'Nb2','type':'SynapseNotebook',"
            + "'metadata':{'language_info':{'name':'sql'}},'cells':[{'cell_type':'code','source':['%python\\n','print(1)']},"
            + "{'cell_type':'code','source':['%sql\\n','select 1']},{'cell_type':'code','source':['select 2']}]}")));

        WorkflowNode node = find(converted, "Nb1");
        assertEquals("NOTEBOOK", node.getNodeType());
        assertEquals(export, input.getScript());
        List<JSONObject> cells = json(node).getJSONArray("cells").toList(JSONObject.class);
        assertEquals(List.of("python", "ODPS_SQL", "python", "markdown", "markdown"), cellTypes(node));
        assertEquals("select 1", cells.get(1).getJSONArray("source").getString(0));
        assertEquals("odps-sql", cells.get(1).getJSONObject("metadata").getJSONObject("vscode").getString("language"));
        assertEquals("# 本Cell是原ADF NOTEBOOK SCALA 脚本，需改造\nval a = 1", cells.get(2).getJSONArray("source").getString(0));
        assertEquals("%md Note", cells.get(4).getJSONArray("source").getString(0));
        assertEquals("NOTEBOOK", find(converted, "Nb2").getNodeType());
        assertEquals(List.of("python", "ODPS_SQL", "ODPS_SQL"), cellTypes(find(converted, "Nb2")));
    }

    @Test
    void webActivityBecomesCurlWithSecureStringPassword() {
        WorkflowNode node = one("WebActivity", "{'method':'POST','url':'https://example.com/api','headers':{'X':'1'},"
            + "'body':{'a':1},'authentication':{'type':'Basic','username':'u','password':{'type':'SecureString','value':'p'}}}");
        assertEquals("DIDE_SHELL", node.getNodeType());
        assertEquals("curl -X 'POST' 'https://example.com/api' -H 'X: 1' --data-raw '{\"a\":1}' --user 'u:p'", node.getScript());
    }

    @Test
    void getMetadataPrefixesTheActivityWithABashHeader() {
        String script = act("n1", "GetMetadata", "{'dataset':{'referenceName':'ds','type':'DatasetReference'}}");
        WorkflowNode node = find(convert(node("n1", "GetMetadata", script)), "n1");
        assertEquals("CONTROLLER_ASSIGNMENT", node.getNodeType());
        assertEquals(" #!/bin/bash \n" + script, node.getScript());
        assertEquals("shell-script", node.getCustomProperties().get("LANGUAGE"));
    }

    @Test
    void lookupDescribesItsDatasetFromThePackageDatasource() {
        String script = act("L1", "Lookup", "{'source':{'type':'AzureSqlSource'},"
            + "'dataset':{'referenceName':'DS','type':'DatasetReference'}}");
        Workflow converted = convert(List.of(datasource("ds", "AzureSqlTable", "{\"table\":\"t\"}")),
            workflow("w1", "Main", List.of(node("L1", "Lookup", script)))).getWorkflowList().get(0);

        WorkflowNode node = find(converted, "L1");
        assertEquals("CONTROLLER_ASSIGNMENT", node.getNodeType());
        assertEquals("{\"table\":\"t\"}", json(node).getString("description"));
        assertEquals("shell-script", node.getCustomProperties().get("LANGUAGE"));
    }

    @Test
    void lookupAndSetVariableTakePlainScripts() {
        Workflow converted = convert(node("L1", "Lookup", "SELECT 1"), node("L2", "Lookup", " select 1"),
            node("S1", "SetVariable", "x=a=b"), node("S2", "SetVariable", "echo"));

        assertEquals("odps-sql", find(converted, "L1").getCustomProperties().get("LANGUAGE"));
        assertEquals("shell-script", find(converted, "L2").getCustomProperties().get("LANGUAGE"));
        assertEquals(" #!/bin/bash \n value=a=b\nx=$value \n echo $x", find(converted, "S1").getScript());
        assertEquals("echo", find(converted, "S2").getScript());
        assertEquals("CONTROLLER_ASSIGNMENT", find(converted, "S2").getNodeType());
    }

    @Test
    void setVariableActivityBecomesShellAssignment() {
        WorkflowNode node = one("SetVariable", "{'variableName':'x','value':'5'}");
        assertEquals("CONTROLLER_ASSIGNMENT", node.getNodeType());
        assertEquals(" #!/bin/bash \n value=5\nx=$value \n echo $x", node.getScript());
        assertEquals("shell-script", node.getCustomProperties().get("LANGUAGE"));
    }

    @Test
    void scriptJoinsItsBlockTexts() {
        WorkflowNode node = one("Script", "{'scripts':[{'type':'Query','text':'a'},{'type':'Query'},"
            + "{'type':'NonQuery','text':'b'}]}");
        assertEquals("ODPS_SQL", node.getNodeType());
        assertEquals("a\nb\n", node.getScript());
    }

    @Test
    void storedProcedureBecomesSqlServerOnlyForASqlServerDatasource() {
        String script = "{'name':'%s','type':'SqlServerStoredProcedure','typeProperties':{'storedProcedureName':'sp'},"
            + "'linkedServiceName':{'referenceName':'%s','type':'LinkedServiceReference'}}";
        Workflow converted = convert(List.of(datasource("sql", "sqlserver", "{}"), datasource("pg", "Postgres", "{}")),
            workflow("w1", "Main", List.of(node("P1", "SqlServerStoredProcedure", q(script.formatted("P1", "SQL"))),
                node("P2", "SqlServerStoredProcedure", q(script.formatted("P2", "pg")))))).getWorkflowList().get(0);

        assertEquals("SQLSERVER", find(converted, "P1").getNodeType());
        assertEquals("ODPS_SQL", find(converted, "P2").getNodeType());
    }

    @Test
    void appendVariableQuotesTheValueIntoAShellArray() {
        WorkflowNode node = one("AppendVariable", "{'variableName':'1my-list','value':'it\\u0027s'}");
        assertEquals("CONTROLLER_ASSIGNMENT", node.getNodeType());
        assertEquals(" #!/bin/bash \n value='it'\\''s'\n_1my_list+=(\"$value\") \n echo ${_1my_list[@]}", node.getScript());
    }

    @Test
    void deleteDescribesItsDatasetFromThePackageDatasource() {
        String script = act("D1", "Delete", "{'dataset':{'referenceName':'tmp','type':'DatasetReference'}}");
        Workflow converted = convert(List.of(datasource("TMP", "AzureBlob", "{\"folder\":\"f\"}")),
            workflow("w1", "Main", List.of(node("D1", "Delete", script)))).getWorkflowList().get(0);

        WorkflowNode node = find(converted, "D1");
        assertEquals("DIDE_SHELL", node.getNodeType());
        assertEquals("{\"folder\":\"f\"}", json(node).getString("description"));
    }

    @Test
    void waitSleepsForItsSeconds() {
        WorkflowNode node = one("Wait", "{'waitTimeInSeconds':30}");
        assertEquals("DIDE_SHELL", node.getNodeType());
        assertEquals(" #!/bin/bash \n echo 'start sleep' '30'\nsleep '30' \n echo 'end sleep' '30'", node.getScript());
    }

    @Test
    void unparsableScriptKeepsItsTextButGetsTheType() {
        WorkflowNode node = find(convert(node("W1", "Wait", "not json")), "W1");
        assertEquals("DIDE_SHELL", node.getNodeType());
        assertEquals("not json", node.getScript());
    }

    @Test
    void filterIsReserializedAsShellAssignment() {
        WorkflowNode node = one("Filter", "{'items':{'value':'@a','type':'Expression'},"
            + "'condition':{'value':'@b','type':'Expression'}}");
        assertEquals("CONTROLLER_ASSIGNMENT", node.getNodeType());
        assertEquals("@b", json(node).getJSONObject("typeProperties").getJSONObject("condition").getString("value"));
        assertEquals("shell-script", node.getCustomProperties().get("LANGUAGE"));
    }

    @Test
    void azureFunctionBecomesFunctionComputeCall() {
        String script = q("{'name':'F1','type':'AzureFunctionActivity','linkedServiceName':{'referenceName':'ls',"
            + "'type':'LinkedServiceReference'},'typeProperties':{'functionName':'fn','method':'POST','body':'b'}}");
        WorkflowNode node = find(convert(node("F1", "AzureFunctionActivity", script)), "F1");

        assertEquals("FUNCTION_COMPUTE", node.getNodeType());
        assertEquals("fn", json(node).getString("serviceName"));
        assertEquals("app", json(node).getString("functionName"));
        assertEquals(JSONObject.parseObject(q("{'body':'b','referenceName':'ls','method':'POST'}")),
            JSONObject.parseObject(json(node).getString("eventBody")));
    }

    @Test
    void controllerJoinWaitsOnItsUpstreamOutput() {
        Workflow converted = convert(List.of(), workflow("w1", "Main",
            List.of(node("up", "Container", "{}"), node("J1", "ControllerJoin", "{\"in\":[\"1\",\"0\"]}")),
            rel("up", "J1"))).getWorkflowList().get(0);

        WorkflowNode node = find(converted, "J1");
        assertEquals("CONTROLLER_JOIN", node.getNodeType());
        assertEquals(JSONObject.parseObject(q("{'branchList':[{'logic':0,'node':'proj.up_out','runStatus':['1','0']}],"
            + "'resultStatus':'1'}")), json(node));
    }

    @Test
    void hdInsightHiveRunsItsScriptPath() {
        WorkflowNode node = one("HDInsightHive", "{'scriptPath':'scripts/q.hql'}");
        assertEquals("ODPS_SQL", node.getNodeType());
        assertEquals("scripts/q.hql", node.getScript());
    }

    @Test
    void hdInsightMapReduceReferencesItsJar() {
        WorkflowNode node = one("HDInsightMapReduce", "{'className':'a.B','jarFilePath':'lib/job.jar'}");
        assertEquals("ODPS_MR", node.getNodeType());
        assertEquals("--@resource_reference{job.jar}\n", node.getScript());
    }
}
