/*
 * Hands plugins the list of data-object arrays by reference, so changes to an array or to its
 * objects land in the caller's data.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 单据转换为数据对象后的事件参数，插件可直接修改数据对象
 */
public class AfterLoadEntityEventArgs extends ImportBaseEventArgs {

    private final List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(ImportContext importContext, List<DynamicObject[]> listDys) {
        super(importContext);
        this.listDys = listDys;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }
}
