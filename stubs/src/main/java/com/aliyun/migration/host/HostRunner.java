// The host stand-in's start: plays the host migration framework's part so the plug-in runs.
package com.aliyun.migration.host;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.workflow.migration.common.DataworksMxConverter;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;

/**
 * Reads a workflow project package from the JSON file named by the argument, registers every
 * plug-in, converts the package with the converter registered under "adf-dw-converter" and prints
 * the result as JSON.
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        WorkflowProjectPackage workflowProjectPackage =
            JSON.parseObject(Files.readString(Path.of(args[0])), WorkflowProjectPackage.class);
        ServiceLoader.load(BwmPluginRegisterSupervisor.class).forEach(BwmPluginRegisterSupervisor::register);
        String className = BwmPluginRegisterSupervisor.REGISTRY.get("adf-dw-converter");
        DataworksMxConverter converter =
            (DataworksMxConverter)Class.forName(className).getDeclaredConstructor().newInstance();
        TaskContext taskContext = new TaskContext();
        taskContext.setWorkflowProjectPackage(workflowProjectPackage);
        converter.setTaskContext(taskContext);
        System.out.println(JSON.toJSONString(converter.convertSelf(), JSONWriter.Feature.PrettyFormat));
    }
}
