// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.type;

import com.aliyun.migration.dw.adf.common.AdfCustomActivityType;

/**
 * ADF activity types, one for each value of AdfCustomActivityType, plus ControllerJoin for the join
 * nodes the host makes, plus Unknown for every other name.
 */
public enum AdfActivityType {
    DatabricksNotebook(AdfCustomActivityType.DatabricksNotebook),
    Custom(AdfCustomActivityType.Custom),
    AppendVariable(AdfCustomActivityType.AppendVariable),
    AzureDataExplorerCommand(AdfCustomActivityType.AzureDataExplorerCommand),
    AzureFunctionActivity(AdfCustomActivityType.AzureFunctionActivity),
    AzureMLBatchExecution(AdfCustomActivityType.AzureMLBatchExecution),
    AzureMLExecutePipeline(AdfCustomActivityType.AzureMLExecutePipeline),
    AzureMLUpdateResource(AdfCustomActivityType.AzureMLUpdateResource),
    Container(AdfCustomActivityType.Container),
    Copy(AdfCustomActivityType.Copy),
    DatabricksSparkJar(AdfCustomActivityType.DatabricksSparkJar),
    DatabricksSparkPython(AdfCustomActivityType.DatabricksSparkPython),
    DataLakeAnalyticsU_SQL(AdfCustomActivityType.DataLakeAnalyticsU_SQL),
    Delete(AdfCustomActivityType.Delete),
    ExecuteDataFlow(AdfCustomActivityType.ExecuteDataFlow),
    ExecutePipeline(AdfCustomActivityType.ExecutePipeline),
    ExecuteSSISPackage(AdfCustomActivityType.ExecuteSSISPackage),
    ExecuteWranglingDataflow(AdfCustomActivityType.ExecuteWranglingDataflow),
    Execution(AdfCustomActivityType.Execution),
    Fail(AdfCustomActivityType.Fail),
    Filter(AdfCustomActivityType.Filter),
    ForEach(AdfCustomActivityType.ForEach),
    GetMetadata(AdfCustomActivityType.GetMetadata),
    HDInsightHive(AdfCustomActivityType.HDInsightHive),
    HDInsightMapReduce(AdfCustomActivityType.HDInsightMapReduce),
    HDInsightPig(AdfCustomActivityType.HDInsightPig),
    HDInsightSpark(AdfCustomActivityType.HDInsightSpark),
    HDInsightStreaming(AdfCustomActivityType.HDInsightStreaming),
    IfCondition(AdfCustomActivityType.IfCondition),
    Lookup(AdfCustomActivityType.Lookup),
    Script(AdfCustomActivityType.Script),
    SetVariable(AdfCustomActivityType.SetVariable),
    SqlServerStoredProcedure(AdfCustomActivityType.SqlServerStoredProcedure),
    Switch(AdfCustomActivityType.Switch),
    SynapseNotebook(AdfCustomActivityType.SynapseNotebook),
    SparkJob(AdfCustomActivityType.SparkJob),
    Until(AdfCustomActivityType.Until),
    Validation(AdfCustomActivityType.Validation),
    Wait(AdfCustomActivityType.Wait),
    WebActivity(AdfCustomActivityType.WebActivity),
    WebHook(AdfCustomActivityType.WebHook),
    ControllerJoin("ControllerJoin"),
    Unknown(null);

    private final String value;

    AdfActivityType(String value) {
        this.value = value;
    }

    /**
     * The type whose value equals the name exactly, case included; Unknown for any other name,
     * null included.
     */
    public static AdfActivityType getByName(String name) {
        for (AdfActivityType type : values()) {
            if (type.value != null && type.value.equals(name)) {
                return type;
            }
        }
        return Unknown;
    }
}
