/*
 * Adds no fields; plugins read everything they need from the shared import context.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 单据转换为数据对象后的事件参数
 */
public class AfterConvertDynamicObjectsEventArgs extends ImportBaseEventArgs {

    public AfterConvertDynamicObjectsEventArgs(ImportContext importContext) {
        super(importContext);
    }
}
