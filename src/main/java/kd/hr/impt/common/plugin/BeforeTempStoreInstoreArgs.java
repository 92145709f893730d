/*
 * Event argument raised before temp-stored bills are stored. It only passes the import context to
 * its base class.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/**
 * 暂存单据入库前的事件参数
 */
public class BeforeTempStoreInstoreArgs extends ImportBaseEventArgs {

    public BeforeTempStoreInstoreArgs(ImportContext importContext) {
        super(importContext);
    }
}
