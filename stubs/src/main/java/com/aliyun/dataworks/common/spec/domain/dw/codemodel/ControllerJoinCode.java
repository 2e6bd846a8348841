// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.Setter;

/**
 * The code of a join node: a JSON object with its branches and result status.
 */
@Setter
public class ControllerJoinCode {

    private List<Branch> branchList;

    private String resultStatus;

    public String getContent() {
        JSONObject content = new JSONObject();
        content.put("branchList", branchList);
        content.put("resultStatus", resultStatus);
        return content.toJSONString();
    }

    @Data
    public static class Branch {
        private Integer logic;
        private List<String> runStatus;
        private String node;
    }
}
