/*
 * Carries nothing but the import context, which it hands on to the base event class.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 校验通过的单据暂存后的事件参数
 */
public class AfterDataTempStoreArgs extends ImportBaseEventArgs {

    public AfterDataTempStoreArgs(ImportContext importContext) {
        super(importContext);
    }
}
