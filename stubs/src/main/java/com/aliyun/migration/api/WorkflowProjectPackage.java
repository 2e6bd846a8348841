// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.api;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;

import java.util.List;

import lombok.Data;

@Data
public class WorkflowProjectPackage {
    private List<Workflow> workflowList;
    private List<WorkflowDatasource> datasources;
}
