/*
 * Event argument given to plugins after referenced base data is queried, holding the base data
 * name, the result rows and where the query came from. setDatas replaces the whole array, and
 * source has a setter but no getter in this class.
 */
package kd.hr.hies.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 查询引用基础资料后事件参数：插件可替换或过滤查询结果
 */
public class BaseAfterQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 2203748219446650217L;

    private String baseDataName;
    private DynamicObject[] datas;
    /**
     * 来源：dropdownList（单元格下拉）或 sheetList（引用sheet）
     */
    private String source;

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        // This constructor leaves the shared custom parameter map null for this event.
        super(extParams);
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
