/*
 * Maps an Azure Data Factory activity type name to the converter that rewrites those workflow
 * nodes for DataWorks, and passes every converter the same task context and workflow. A null name
 * gets DefaultAdfNodeConvert. A known name gets its dedicated converter subclass. A group of types
 * without a DataWorks counterpart also falls back to DefaultAdfNodeConvert. Any other enum
 * constant gets CustomConvert, which returns the nodes untouched.
 */
package com.aliyun.migration.dw.adf.convert;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvert;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;
import com.aliyun.migration.workflow.migration.common.type.AdfActivityType;

import java.util.List;

public class AdfConvertFactory extends AbstractConvertFactory {

    @Override
    public AbstractConvert<List<WorkflowNode>> getNodeListConvert(String taskTypeStr, TaskContext taskContext, Workflow workflow) {
        // A null name is handled before the enum lookup, so it never reaches getByName or the
        // switch.
        if (taskTypeStr == null) {
            return new DefaultAdfNodeConvert(taskContext, workflow);
        }
        AdfActivityType byName = AdfActivityType.getByName(taskTypeStr);
        // The switch needs a non-null enum value, because switching on a null reference throws
        // NullPointerException in Java.
        switch (byName) {
            case ExecutePipeline:
                return new ExecutePipelineConvert(taskContext, workflow);
            case Copy:
                return new CopyConvert(taskContext, workflow);
            case DatabricksSparkPython:
                return new DbrSparkPythonConvert(taskContext, workflow);
            case HDInsightSpark:
                return new HDInsightSparkConvert(taskContext, workflow);
            case DatabricksSparkJar:
                return new DbrSparkJarConvert(taskContext, workflow);
            case SparkJob:
                return new SparkJobConvert(taskContext, workflow);
            // Databricks and Synapse notebooks share one converter, so a change in
            // DbrNoteBookConvert affects both.
            case DatabricksNotebook:
            case SynapseNotebook:
                return new DbrNoteBookConvert(taskContext, workflow);
            case WebActivity:
                return new WebActivityConvert(taskContext, workflow);
            case GetMetadata:
                return new GetMetaConvert(taskContext, workflow);
            case Lookup:
                return new LookupConvert(taskContext, workflow);
            case SetVariable:
                return new SetVariableConvert(taskContext, workflow);
            case Script:
                return new ScriptConvert(taskContext, workflow);
            case SqlServerStoredProcedure:
                return new SqlServerStoredProcedureConvert(taskContext, workflow);
            case ForEach:
                return new ForEachConvert(taskContext, workflow);
            case IfCondition:
                return new IfConditionConvert(taskContext, workflow);
            case AppendVariable:
                return new AppendVariableConvert(taskContext, workflow);
            case Delete:
                return new DeleteConvert(taskContext, workflow);
            case Wait:
                return new WaitConvert(taskContext, workflow);
            case Filter:
                return new FilterConvert(taskContext, workflow);
            case Until:
                return new UntilConvert(taskContext, workflow);
            case AzureFunctionActivity:
                return new AzureFunctionConvert(taskContext, workflow);
            case Switch:
                return new SwitchConvert(taskContext, workflow);
            case ControllerJoin:
                return new ControllerJoinConvert(taskContext, workflow);
            case HDInsightHive:
                return new HDInsightHiveConvert(taskContext, workflow);
            case HDInsightMapReduce:
                return new HDInsightMapReduceConvert(taskContext, workflow);
            //    none dataworks supported activity type
            case AzureDataExplorerCommand:
            // These types fall through to the default converter, the same result as a null name,
            // unlike the CustomConvert used for unlisted constants.
            case ExecuteDataFlow:
            case ExecuteSSISPackage:
            case ExecuteWranglingDataflow:
            case Fail:
            case HDInsightPig:
            case HDInsightStreaming:
            case Validation:
            case WebHook:
            case Custom:
            case AzureMLUpdateResource:
            case AzureMLBatchExecution:
            case AzureMLExecutePipeline:
                return new DefaultAdfNodeConvert(taskContext, workflow);
            default:
                // Enum constants not named in any case end up here, for example a constant that is
                // added later to AdfActivityType without its own case.
                return new CustomConvert(taskContext, workflow);
        }
    }
}
