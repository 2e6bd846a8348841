/*
 * Registers the ADF-to-DataWorks converter class by name under the keyword adf-dw-converter,
 * through the static register call of the plugin supervisor interface.
 */
package com.aliyun.migration.dw.adf.register;

import com.aliyun.migration.dw.adf.module.Adf2DwConverter;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Adf2DwConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {

    @Override
    public String keyword() {
        return "adf-dw-converter";
    }

    @Override
    public void register() {
        try {
            BwmPluginRegisterSupervisor.register(keyword(), Adf2DwConverter.class.getName());
        } catch (Exception e) {
            // A registration failure is logged with the keyword and stack trace and not rethrown,
            // so the caller carries on without this plugin.
            log.error("failed to register transform error:{}", keyword(), e);
        }
    }
}
