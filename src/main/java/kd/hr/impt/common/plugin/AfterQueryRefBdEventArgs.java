/*
 * Extends the shared base-data query-result event with one flag, which stays false until
 * setImportInvoke is called.
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;

/**
 * 导入查询引用基础资料后的事件参数，插件可替换或过滤查询结果
 */
public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {

    private boolean importInvoke;

    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
