package com.aliyun.migration.dw.adf.common;

/**
 * ADF activity type names, kept exactly as they appear in a pipeline's activity "type" field, so
 * spelling and case must match. Each constant is named after its value, except
 * DataLakeAnalyticsU_SQL, where the hyphen cannot appear in a Java identifier.
 */
public class AdfCustomActivityType {
    /**
     * 调用 Azure Databricks 的 Notebook 的数据工厂 activity
     */
    public static final String DatabricksNotebook = "DatabricksNotebook";
    /**
     * Runs user code on a Batch pool.
     */
    public static final String Custom = "Custom";
    /**
     * 逐条将数据写入 Array 类型的 Variable 字段
     */
    public static final String AppendVariable = "AppendVariable";
    /**
     * Sends/executes control commands to Azure Data Explorer.
     * 无对应的类型
     */
    public static final String AzureDataExplorerCommand = "AzureDataExplorerCommand";
    /**
     * A function activity that allows you to call Azure Function from Azure Data Factory.
     */
    public static final String AzureFunctionActivity = "AzureFunctionActivity";
    /**
     * Runs a batch scoring job against a classic Azure Machine Learning web service.
     */
    public static final String AzureMLBatchExecution = "AzureMLBatchExecution";
    /**
     * Enables operationalization of your Azure Machine Learning pipelines.
     */
    public static final String AzureMLExecutePipeline = "AzureMLExecutePipeline";
    /**
     * Updates the web service trained model in an Azure Machine Learning web service with an Azure Data Factory.
     */
    public static final String AzureMLUpdateResource = "AzureMLUpdateResource";
    public static final String Container = "Container";
    /**
     * Moves data from a source dataset to a sink dataset.
     */
    public static final String Copy = "Copy";
    /**
     * Runs the JAR you specify.
     */
    public static final String DatabricksSparkJar = "DatabricksSparkJar";
    /**
     * Runs the Python file you specify.
     */
    public static final String DatabricksSparkPython = "DatabricksSparkPython";
    /**
     * Enables sending Data Lake Analytics commands.
     */
    public static final String DataLakeAnalyticsU_SQL = "DataLakeAnalyticsU-SQL";
    /**
     * Deletes files or folders.
     */
    public static final String Delete = "Delete";
    /**
     * Runs a mapping data flow.
     */
    public static final String ExecuteDataFlow = "ExecuteDataFlow";
    /**
     * 调用另外一个 ADF pipeline
     */
    public static final String ExecutePipeline = "ExecutePipeline";
    /**
     * Executes an existing SQL Server Integration Services (SSIS) package.
     */
    public static final String ExecuteSSISPackage = "ExecuteSSISPackage";
    public static final String ExecuteWranglingDataflow = "ExecuteWranglingDataflow";
    public static final String Execution = "Execution";
    /**
     * Fail activity allows you to throw an error in a pipeline intentionally.
     */
    public static final String Fail = "Fail";
    /**
     * Applies a condition to an input array and outputs only the matching items.
     */
    public static final String Filter = "Filter";
    /**
     * Defines a repeating control flow in a pipeline.
     */
    public static final String ForEach = "ForEach";
    /**
     * Activity that can be used to retrieve metadata of any data in Azure Data Factory.
     */
    public static final String GetMetadata = "GetMetadata";
    /**
     * Execute Hive queries on your own or on-demand HDInsight cluster.
     */
    public static final String HDInsightHive = "HDInsightHive";
    /**
     * Execute MapReduce programs on your own or on-demand HDInsight cluster.
     */
    public static final String HDInsightMapReduce = "HDInsightMapReduce";
    /**
     * Execute Pig queries on your own or on-demand HDInsight cluster.
     */
    public static final String HDInsightPig = "HDInsightPig";
    /**
     * Execute Spark programs on your HDInsight Spark cluster.
     * 联动 azure 的 spark cluster 集群
     */
    public static final String HDInsightSpark = "HDInsightSpark";
    /**
     * Execute Hadoop Streaming programs on your own or on-demand HDInsight cluster.
     */
    public static final String HDInsightStreaming = "HDInsightStreaming";
    /**
     * Runs one of two activity sets, depending on whether an expression evaluates to true or
     * false.
     */
    public static final String IfCondition = "IfCondition";
    /**
     * Reads a dataset or query result so that later activities can use it.
     */
    public static final String Lookup = "Lookup";
    /**
     * Runs SQL statements against a linked database.
     */
    public static final String Script = "Script";
    /**
     * 对 Variable 字段进行设置
     */
    public static final String SetVariable = "SetVariable";
    /**
     * 用于连接 mssqlServer
     */
    public static final String SqlServerStoredProcedure = "SqlServerStoredProcedure";
    /**
     * Switch activity in Azure Data Factory and Azure Synapse is a control flow activity that supports branching.
     */
    public static final String Switch = "Switch";
    /**
     * Runs an Azure Synapse notebook in your Azure Synapse workspace.
     */
    public static final String SynapseNotebook = "SynapseNotebook";
    /**
     * SparkJob 任务提交
     */
    public static final String SparkJob = "SparkJob";
    /**
     * Use an UntilActivity in your pipeline to repeat a set of activities until the condition you provide is true.
     */
    public static final String Until = "Until";
    /**
     * Validates that Dataset exists, has specific file size, or has had a recently file
     */
    public static final String Validation = "Validation";
    /**
     * Pauses the pipeline for a given number of seconds.
     */
    public static final String Wait = "Wait";
    /**
     * Use Web Activity in a pipeline when you have the need for an endpoint to be called, optionally passing in data, and using the results in downstream activities.
     */
    public static final String WebActivity = "WebActivity";
    /**
     * Begins a webhook process.
     */
    public static final String WebHook = "WebHook";
}
