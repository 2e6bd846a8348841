/*
 * Base converter that gives each node a DataWorks type through the overridable getNodeType hook,
 * with JSON checks that subclasses use to pick a conversion path.
 */
package com.aliyun.migration.dw.adf.convert;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.convert.AbstractNodeConvert;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultAdfNodeConvert extends AbstractNodeConvert  {

    public DefaultAdfNodeConvert(TaskContext taskContext,Workflow workflow) {
        super(taskContext);
        // Stores the workflow in the field inherited from AbstractNodeConvert.
        this.workflow = workflow;
    }


    @Override
    public List<WorkflowNode> convert(List<WorkflowNode> workflowNodes) {
        // Only the type changes; scripts are left as they are and the same list is returned.
        workflowNodes.forEach(this::setNodeType);
        return workflowNodes;
    }

    protected void setNodeType(WorkflowNode workflowNode){
        workflowNode.setNodeType(getNodeType(workflowNode));
    }

    protected String getNodeType(WorkflowNode workflowNode) {
        // Default type VIRTUAL; subclasses override this to set their own type.
        return CodeProgramType.VIRTUAL.getName();
    }

    /**
     * True only for a non-blank string that parses as a JSON object with both "type" and "name"
     * keys: {"name":"n","type":"t"} passes, while {"name":"n"} and plain source text give false.
     */
    protected boolean isActivityJson(String input) {
        if (StringUtils.isBlank(input)) {
            return false;
        }
        try {
            JSONObject json = JSONObject.parseObject(input);
            if (!json.containsKey("type") || !json.containsKey("name")) {
                return false;
            }
            // 如果两个字段都通过了，我们认为它是一个有效的 JSON
            return true;
        } catch (JSONException e) {
            // 如果解析失败，则它不是一个 JSON
            return false;
        }
    }

    /**
     * Weaker check: any non-blank string that parses as a JSON object passes, whatever its keys.
     */
    protected boolean isJson(String input) {
        if (StringUtils.isBlank(input)) {
            return false;
        }
        try {
            JSONObject.parseObject(input);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
