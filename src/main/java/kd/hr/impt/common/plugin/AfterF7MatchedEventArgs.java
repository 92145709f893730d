/*
 * Gives a plugin the field, lookup key, candidate records and full query map when a lookup value
 * did not resolve to a single record. Only the candidate list has a getter, so setBaseDataDys is
 * how a plugin reports its choice.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 基础资料值未匹配到或匹配到多条时的事件参数，插件可设置唯一匹配的数据
 */
public class AfterF7MatchedEventArgs extends ImportBaseEventArgs {

    private String fieldId;

    private Object currentF7Key;

    private List<DynamicObject> baseDataDys;

    /**
     * Stored as given, so a plugin sees the caller's map, not a copy.
     */
    private Map<Object, List<DynamicObject>> f7QueryDataMap;

    public AfterF7MatchedEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setCurrentF7Key(Object currentF7Key) {
        this.currentF7Key = currentF7Key;
    }

    /**
     * 恰好一条时视为匹配成功，空表示未匹配到
     */
    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }

    public void setF7QueryDataMap(Map<Object, List<DynamicObject>> f7QueryDataMap) {
        this.f7QueryDataMap = f7QueryDataMap;
    }
}
