/*
 * Carries the import type and the imported entity ids to plugins and is Serializable, so any Set
 * passed to setAllEntityId must itself be serializable.
 */
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * 提供给导入插件的上下文信息
 */
public class ImptPluginContext implements Serializable {

    private static final long serialVersionUID = 6325184047290318862L;

    /**
     * 模板导入类型：new、update、updateandnew、delete
     */
    private String importtype;

    /**
     * 导入的所有实体
     */
    private Set<String> allEntityId;

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }

    public void setAllEntityId(Set<String> allEntityId) {
        this.allEntityId = allEntityId;
    }
}
