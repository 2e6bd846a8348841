// Stand-in for the host migration framework, written from this plug-in's calls.
package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelationPackage {
    private String from;
    private String to;
    private ReType reType;

    public enum ReType {
        NODE
    }
}
