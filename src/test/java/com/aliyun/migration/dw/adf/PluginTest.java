/*
 * Checks the plugin wiring and top-level conversion. Service discovery must find the supervisor
 * that records the converter's class name in a shared registry under "adf-dw-converter". The
 * conversion tests check that every workflow in a package is converted by its node types. They
 * also check how a null type, the unsupported type "Fail" and the unlisted type "Container" come
 * out.
 */
package com.aliyun.migration.dw.adf;

import static com.aliyun.migration.dw.adf.AdfTestSupport.act;
import static com.aliyun.migration.dw.adf.AdfTestSupport.convert;
import static com.aliyun.migration.dw.adf.AdfTestSupport.find;
import static com.aliyun.migration.dw.adf.AdfTestSupport.node;
import static com.aliyun.migration.dw.adf.AdfTestSupport.workflow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.dw.adf.module.Adf2DwConverter;
import com.aliyun.migration.dw.adf.register.Adf2DwConverterRegisterSupervisor;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class PluginTest {

    @Test
    void serviceLoaderFindsSupervisorThatRegistersTheConverter() {
        // ServiceLoader reads the provider-configuration files on the classpath, and Provider::get
        // creates one instance of each provider.
        List<BwmPluginRegisterSupervisor> supervisors = ServiceLoader.load(BwmPluginRegisterSupervisor.class)
            .stream().map(ServiceLoader.Provider::get).toList();
        assertTrue(supervisors.stream().anyMatch(x -> x instanceof Adf2DwConverterRegisterSupervisor));

        // register runs on every discovered supervisor before the registry is read. REGISTRY is
        // static, so its entries stay for the rest of the JVM.
        supervisors.forEach(BwmPluginRegisterSupervisor::register);
        // The registry stores the class name as a string, not the class.
        assertEquals(Adf2DwConverter.class.getName(), BwmPluginRegisterSupervisor.REGISTRY.get("adf-dw-converter"));
    }

    @Test
    void convertSelfConvertsEveryWorkflowThroughEachTypesConverter() {
        String wait = act("Wait1", "Wait", "{'waitTimeInSeconds':1}");
        // Two workflows check that conversion covers the second workflow as well as the first.
        WorkflowProjectPackage converted = convert(List.of(),
            workflow("w1", "First", List.of(node("Wait1", "Wait", wait), node("Hive1", "HDInsightHive",
                act("Hive1", "HDInsightHive", "{'scriptPath':'q.hql'}")))),
            workflow("w2", "Second", List.of(node("Wait2", "Wait", wait))));

        Workflow first = converted.getWorkflowList().get(0);
        assertEquals("DIDE_SHELL", find(first, "Wait1").getNodeType());
        assertEquals("ODPS_SQL", find(first, "Hive1").getNodeType());
        // The Hive node's script becomes its scriptPath value.
        assertEquals("q.hql", find(first, "Hive1").getScript());
        assertEquals("DIDE_SHELL", find(converted.getWorkflowList().get(1), "Wait2").getNodeType());
    }

    @Test
    void factoryTurnsNullAndUnsupportedTypesVirtualAndLeavesUnlistedTypes() {
        String container = act("Box", "Container", "{}");
        // A null type and "Fail" are both expected to become VIRTUAL. "Container" is expected to
        // keep its type and script untouched.
        Workflow converted = convert(node("NoType", null, "x"), node("Fail1", "Fail", act("Fail1", "Fail", "{}")),
            node("Box", "Container", container));

        assertEquals("VIRTUAL", find(converted, "NoType").getNodeType());
        assertEquals("VIRTUAL", find(converted, "Fail1").getNodeType());
        assertEquals("Container", find(converted, "Box").getNodeType());
        assertEquals(container, find(converted, "Box").getScript());
    }
}
