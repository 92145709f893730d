/*
 * Stores each bill of a batch on its own, handing storeAndCount a one-element list in transaction
 * mode, so a failing bill rolls back alone and the rest of the batch still stores.
 */
package kd.hr.impt.core.save;

import java.util.Collections;
import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;

/**
 * 自定义入库（插件设置了CustomInstoreParam）：逐张单据入库，每张单据的所有实体在一个事务中，
 * 失败时整单回滚，不影响同批其他单据
 */
public class CustomInstoreDispatcher extends InstoreDispatcher {

    public CustomInstoreDispatcher(ImportStart importStart, int workerMaxThread) {
        super(importStart, workerMaxThread);
    }

    @Override
    protected void storeBatch(List<ImportBillData> batch) {
        batch.forEach(billData -> storeAndCount(Collections.singletonList(billData), true));
    }
}
