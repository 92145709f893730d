/*
 * Wraps one parsed bill together with the import context; the bill is held by reference, so plugin
 * edits change the caller's object.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 解析出一张单据后的事件参数，插件可直接修改单据数据
 */
public class AfterParseBillDataEventArgs extends ImportBaseEventArgs {

    private final ImportBillData data;

    public AfterParseBillDataEventArgs(ImportContext importContext, ImportBillData data) {
        super(importContext);
        this.data = data;
    }

    public ImportBillData getData() {
        return data;
    }
}
