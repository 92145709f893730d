/*
 * Passes the bills about to be loaded and their query filters as two lists held by reference.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 加载已有数据前的事件参数，查询条件与单据按位置一一对应，插件可直接追加条件
 */
public class BeforeLoadEntityEventArgs extends ImportBaseEventArgs {

    private final List<ImportBillData> billDatas;

    /**
     * Pairs with billDatas by index, so inserting or removing an element in either list misaligns
     * every later pair.
     */
    private final List<QFilter> qFilters;

    public BeforeLoadEntityEventArgs(ImportContext importContext, List<ImportBillData> billDatas, List<QFilter> qFilters) {
        super(importContext);
        this.billDatas = billDatas;
        this.qFilters = qFilters;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }
}
