/*
 * Extends the shared base-data query event with import-only inputs: the bills being imported, each
 * bill paired with the value it references, a plugin context, and a flag that stays false until
 * setImportInvoke is called. All of these are filled through setters after construction.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

/**
 * 导入查询引用基础资料/单据前的事件参数，插件可修改查询条件与查询字段
 */
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {

    private List<ImportBillData> billDataList;

    /**
     * 每项为 {"data": 单据, "val": 引用值}
     */
    private List<Map<String, Object>> sourceCondition;

    /**
     * Built through ImptPluginContext's setters, so only the import type and the entity ids travel
     * with it.
     */
    private ImptPluginContext context;

    private boolean importInvoke;

    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }

    public void setContext(ImptPluginContext context) {
        this.context = context;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
