/*
 * Carries only the import context; it declares nothing of its own.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 一批单据校验后、分发前的事件参数
 */
public class AfterValidateEventArgs extends ImportBaseEventArgs {

    public AfterValidateEventArgs(ImportContext importContext) {
        super(importContext);
    }
}
