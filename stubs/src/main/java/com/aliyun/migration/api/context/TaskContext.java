// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.api.context;

import com.aliyun.migration.api.WorkflowProjectPackage;

import lombok.Data;

@Data
public class TaskContext {
    private WorkflowProjectPackage workflowProjectPackage;
}
