/*
 * Plugs the ADF convert factory into the shared DataworksMxConverter pipeline; the conversion
 * itself is the parent's, which convertSelf calls unchanged.
 */
package com.aliyun.migration.dw.adf.module;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.dw.adf.convert.AdfConvertFactory;
import com.aliyun.migration.workflow.migration.common.DataworksMxConverter;
import com.aliyun.migration.workflow.migration.common.convert.AbstractConvertFactory;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Adf2DwConverter extends DataworksMxConverter {

    /**
     * A new factory is created on each call.
     */
    @Override
    public AbstractConvertFactory getConvertFactory() {
        return new AdfConvertFactory();
    }

    @Override
    public WorkflowProjectPackage convertSelf() {
        return super.convertSelf();
    }
}
