/*
 * Once the import context is set up, puts lc_importkuaku into the set of entities excluded from
 * the multi-entity database transaction; the rollback hook reads the entities whose operation was
 * called.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterDbTanRollbackEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class ExcludeMultiEntityDbTranPlugin extends HRDataBaseList implements HRImportPlugin {

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        Set<String> set = new HashSet<>();
        //加入例外库
        set.add("lc_importkuaku");
        args.setExcludeMultiEntityDbTran(set);
    }

    @Override
    public void afterDbTanRollback(AfterDbTanRollbackEventArgs args) {
        args.getHasCallOpEntitys();
    }
}
