// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.workflow.migration.common.convert;

public abstract class AbstractConvert<T> {

    public abstract T convert(T t);
}
