/*
 * Carries the query filters a plugin supplies before the list of selectable templates is shown.
 * The list stays null until a plugin sets it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 展示可选模板列表前的事件参数，插件可设置过滤条件
 */
public class BeforeShowTemplateSelectListEventArgs extends ImportBaseEventArgs {

    private List<QFilter> qFilterList;

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }
}
