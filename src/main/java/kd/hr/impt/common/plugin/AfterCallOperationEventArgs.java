/*
 * Passes only the shared import context to plugins; it declares no fields of its own.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 调用保存/删除操作后的事件参数
 */
public class AfterCallOperationEventArgs extends ImportBaseEventArgs {

    public AfterCallOperationEventArgs(ImportContext importContext) {
        super(importContext);
    }
}
