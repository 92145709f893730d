/*
 * Hands a plugin the batch of bills about to be validated. It also offers two optional maps the
 * plugin may fill. One names extended unique-value fields per entity. The other names them per F7
 * field of each entity, for the referenced data.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 一批单据校验前的事件参数，插件可修改单据数据并配置扩展唯一值字段
 */
public class BeforeValidateEventArgs extends ImportBaseEventArgs {

    /**
     * Stored as given and never reassigned, so any change a plugin makes goes through this same
     * list.
     */
    private final List<ImportBillData> billDatas;

    /**
     * 实体 -> F7字段 -> 引用数据的扩展唯一值字段（逗号分隔）
     */
    private Map<String, Map<String, String>> f7ExtUniqueValMap;

    /**
     * 实体 -> 扩展唯一值字段
     */
    private Map<String, String> entityExtUniqueValMap;

    /**
     * Both maps start null and stay null unless a plugin sets them.
     */
    public BeforeValidateEventArgs(ImportContext importContext, List<ImportBillData> billDatas) {
        super(importContext);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, Map<String, String>> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }
}
