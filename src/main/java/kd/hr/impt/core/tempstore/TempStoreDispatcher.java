/*
 * Buffers validated bills as JSON strings until validation ends, then forwards them downstream in
 * one pass. A single worker polls the temp-store queue until the import stops, the worker is
 * ended, or the queue is empty after DataValidateManager reports its input finished. Each bill is
 * serialized and an afterDataTempStore event fires. Bills are forwarded only if the import has not
 * stopped and either every bill passed validation or partial instore is allowed, and
 * beforeTempStoreInstore fires first. The buffer is cleared and end() is called on every exit.
 */
package kd.hr.impt.core.tempstore;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterDataTempStoreArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.DataValidateManager;

/**
 * 暂存：串行模式（或多实体有依赖关系）下，校验通过的单据以JSON暂存，校验全部结束后，
 * 全部单据校验通过或允许部分入库时才交给入库环节
 */
public class TempStoreDispatcher extends ImportWorker {
    private static final Log LOG = LogFactory.getLog(TempStoreDispatcher.class);

    /**
     * 全局标记，每个导入任务结束时重置
     */
    public static boolean hasExtentColum = false;

    private final List<String> tempStore = new ArrayList<>();

    public TempStoreDispatcher(ImportStart importStart) {
        // Reads from the temp-store queue and writes to the wait-in-store queue, with one worker
        // thread.
        super(TempStoreDispatcher.class.getSimpleName(), importStart, importStart.getTempStoreQueue(),
                importStart.getWaitInStoreQueue(), 1);
    }

    @Override
    public Object call() throws Exception {
        ImportContext importContext = importStart.getImportContext();
        try {
            MethodUtil.syncRequestTraceId(importContext.getRc());
            LOG.info(name + "_started.");
            while (!importStart.isStoped() && !isEnd) {
                ImportBillData billData = inQueue.poll();
                if (billData == null) {
                    // An empty poll ends the loop only once the validation stage has finished its
                    // input; until then polling just retries.
                    if (isInputFinished(DataValidateManager.class.getSimpleName())) {
                        break;
                    }
                    continue;
                }
                // Serializing stores a snapshot, so later changes to the bill object do not reach
                // what is forwarded.
                tempStore.add(JSON.toJSONString(billData));
                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDataTempStore", new AfterDataTempStoreArgs(importContext));
            }
            // Example: with 10 bills in total, 10 successful validations give true; 9 give false,
            // and then only sMPartInstore lets the stored bills go on.
            boolean allPassed = importContext.getSuccessedValidateBillCount().get() >= importContext.getTotalBillCount();
            LOG.info(name + "_tempStored:{},allPassed:{},sMPartInstore:{}", tempStore.size(), allPassed, importContext.issMPartInstore());
            if (!importStart.isStoped() && (allPassed || importContext.issMPartInstore())) {
                HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeTempStoreInstore", new BeforeTempStoreInstoreArgs(importContext));
                for (String json : tempStore) {
                    ImportBillData billData = JSON.parseObject(json, ImportBillData.class);
                    // JSON中的小整数会还原为Integer，主键须与DynamicObject.getPkValue()同为Long
                    if (billData.getPkId() instanceof Number) {
                        billData.setPkId(((Number) billData.getPkId()).longValue());
                    }
                    // A false put, as when the import has stopped, ends forwarding and the
                    // remaining stored bills are dropped.
                    if (!outQueue.put(billData)) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error("TempStoreDispatcher_error.", e);
            importStart.writeErrorLog(e);
        } finally {
            tempStore.clear();
            end();
        }
        return null;
    }
}
