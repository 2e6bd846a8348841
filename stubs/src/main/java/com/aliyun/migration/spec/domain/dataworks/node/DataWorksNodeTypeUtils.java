// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.spec.domain.dataworks.node;

public class DataWorksNodeTypeUtils {

    public enum CustomCodeProgramType {
        VIRTUAL, DI, SUB_PROCESS, CONTROLLER_TRAVERSE, CONTROLLER_BRANCH, CONTROLLER_JOIN, CONTROLLER_CYCLE,
        CONTROLLER_CYCLE_END, CONTROLLER_ASSIGNMENT, NOTEBOOK, ODPS_SPARK, ODPS_SQL, ODPS_MR, FUNCTION_COMPUTE,
        DIDE_SHELL, SQLSERVER;

        public String getName() {
            return name();
        }
    }
}
