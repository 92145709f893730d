/*
 * Operation plugin that empties the validator list it is given when validators are added. Any
 * validator already in that list at that moment is dropped before the operation runs.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hr-hies-import
 * test操作插件（清空校验器）
 *
 **/
@ExcludeFromJacocoGeneratedReport
public class ComposeInstoreOp extends HRDataBaseOp {
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().clear();
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        e.getDataEntities();
    }
}
