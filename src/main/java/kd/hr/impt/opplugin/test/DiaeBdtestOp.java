/*
 * Operation plugin that attaches DiaeBdtestOpValidator to the operation's validators, so that
 * validator is part of every run of this operation.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hr-hies-import
 * test模板操作插件
 *
 **/
@ExcludeFromJacocoGeneratedReport
public class DiaeBdtestOp extends HRDataBaseOp {
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys();
    }
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is built on each call, so no validator state is shared between
        // separate operations.
        e.getValidators().add(new DiaeBdtestOpValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        e.getDataEntities();
    }
}
