// Stand-in for the DataWorks spec library, written from this plug-in's calls.
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import com.alibaba.fastjson2.JSON;

import java.util.List;

import lombok.Data;
import lombok.Setter;

/**
 * The code of a branch node: its branches as a JSON array.
 */
@Setter
public class ControllerBranchCode {

    private List<Branch> branchList;

    public String getContent() {
        return JSON.toJSONString(branchList);
    }

    @Data
    public static class Branch {
        private String condition;
        private String nodeoutput;
    }
}
