/*
 * Limits the templates offered for selection to those numbered 337 or 338 by passing one QFilter
 * to the template list.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.LinkedList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class beforeShowTemplateSelectListEventPlugin extends HRDataBaseList implements HRImportPlugin {


    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        //演示按模板编号过滤可选模板
        List<QFilter> qFilterList = new LinkedList<>();
        // Numbers are compared as strings with the in operator, so "337" and "338" must match the
        // stored number text.
        qFilterList.add(new QFilter("number", "in", new Object[]{"337", "338"}));
        args.setqFilterList(qFilterList);
    }

}
