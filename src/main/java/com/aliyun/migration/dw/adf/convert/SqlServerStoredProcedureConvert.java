/*
 * Assigns a DataWorks node type to each Azure Data Factory SQL Server stored procedure activity
 * node, editing the given nodes in place and returning the same list. Each node first goes through
 * setNodeType. Its activity JSON is then parsed to get the linked service name, which is matched
 * by name against the datasources of the project package in the task context. If the matched
 * datasource has type SqlServer, the node type is replaced with SQLSERVER. The node script is left
 * as the activity JSON.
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
import com.azure.resourcemanager.datafactory.models.LinkedServiceReference;
import com.azure.resourcemanager.datafactory.models.SqlServerStoredProcedureActivity;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * @className SqlServerStoredProcedureConvert
 * @description convert
 **/
@Slf4j
public class SqlServerStoredProcedureConvert extends DefaultAdfNodeConvert {
    public SqlServerStoredProcedureConvert(TaskContext taskContext, Workflow workflow) {
        super(taskContext, workflow);
    }

    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // A parse failure is only logged, so that node keeps the type it was given just before and
        // the loop moves on to the next node.
        workflowNodes.forEach(x -> {
            setNodeType(x);
            String script = x.getScript();
            try {
                SqlServerStoredProcedureActivity sqlServerStoredProcedureActivity =
                    SqlServerStoredProcedureActivity.fromJson(DefaultJsonReader.fromString(script, new JsonOptions()));
                LinkedServiceReference linkedServiceReference = sqlServerStoredProcedureActivity.linkedServiceName();
                String referenceName = linkedServiceReference.referenceName();
                WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
                // Without a project package, or without a datasource named like the linked
                // service, the node keeps the type set by setNodeType.
                if (Objects.nonNull(workflowProjectPackage)) {
                    List<WorkflowDatasource> datasources = workflowProjectPackage.getDatasources();
                    // Names are compared ignoring case and the first match wins; for example a
                    // reference named sqlconn matches a datasource named SqlConn.
                    WorkflowDatasource workflowDatasource =
                        datasources.stream()
                            .filter(y -> y.getName().equalsIgnoreCase(referenceName))
                            .findFirst()
                            .orElse(null);
                    if (Objects.nonNull(workflowDatasource)) {
                        String type = workflowDatasource.getType();
                        // The type check also ignores case, so sqlserver and SQLSERVER both select
                        // the SQL Server node type.
                        if (type.equalsIgnoreCase("SqlServer")) {
                            x.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.SQLSERVER.name());
                        }
                    }
                }
            } catch (IOException e) {
                log.error("get AppendVariableActivity content from json {}", script);
            }
        });

        return workflowNodes;
    }

    /**
     * Fallback type for these nodes; convert replaces it with SQLSERVER only when the linked
     * datasource is a SQL Server one.
     */
    @Override
    protected String getNodeType(WorkflowNode workflowNode) {
        return DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SQL.name();
    }
}
