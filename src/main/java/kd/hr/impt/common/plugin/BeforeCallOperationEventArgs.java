/*
 * Passes the import context and the caller's list of items to operate on; the list is stored by
 * reference, so a plugin that adds or removes elements changes the caller's list.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 调用保存/删除操作前的事件参数：元素为数据对象，多实体导入时为 实体 -> 数据对象列表
 */
public class BeforeCallOperationEventArgs extends ImportBaseEventArgs {

    private final List<Object> dynamicObjects;

    public BeforeCallOperationEventArgs(ImportContext importContext, List<Object> dynamicObjects) {
        super(importContext);
        this.dynamicObjects = dynamicObjects;
    }

    public List<Object> getDynamicObjects() {
        return dynamicObjects;
    }
}
