/*
 * Consumes the waiting-to-store queue. The dispatcher thread first builds a blank object and combo
 * lookup tables for each template entity. It then pulls batches sized by the suggester and submits
 * each batch to a child thread, bounded by childThreadSemaphore. A child groups its bills,
 * converts them to DynamicObjects, fires plugin events around the save or delete operation, maps
 * errors back to sheet rows, and adds to the finished and successful bill counters. When
 * dispatching ends, the thread waits for every child, closes the pool and wakes the main import
 * thread.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterDbTanRollbackEventArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据入库：从待入库队列按批取单据，子线程转换为DynamicObject后调用保存或删除操作。
 * 最后一个环节，结束时唤醒导入主线程
 */
public class InstoreDispatcher extends ImportWorker {
    private static final Log LOG = LogFactory.getLog(InstoreDispatcher.class);

    /**
     * 各实体的空白对象准备好后释放
     */
    private final Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(1);

    /**
     * 每个入库子线程工作时占用一个许可
     */
    private final Semaphore childThreadSemaphore;

    /**
     * At least 1. It bounds concurrent children and is also the number of permits that
     * waiteChildFinished takes to know that all children are done.
     */
    private final int childThreadPermits;

    private final InstoreDataFlowSuggester suggester;

    /**
     * Filled by prepareEntities and lazily by convert; it is a concurrent map because child
     * threads call computeIfAbsent on it.
     */
    private final Map<String, DynamicObject> blankDynamicObjects = new ConcurrentHashMap<>();

    /**
     * <顶层实体, 字段, <显示名称或值, 值>>
     */
    private final Table<String, String, Map<String, String>> comboItems = HashBasedTable.create();

    public InstoreDispatcher(ImportStart importStart, int workerMaxThread) {
        super(null, importStart, importStart.getWaitInStoreQueue(), null, workerMaxThread);
        this.name = getClass().getSimpleName();
        // Math.max keeps at least one permit even when workerMaxThread is 0 or negative, so the
        // semaphore can still be acquired.
        this.childThreadPermits = Math.max(workerMaxThread, 1);
        this.childThreadSemaphore = new Semaphore(childThreadPermits);
        // The suggester gets the same inQueue, so its backlog checks measure what this dispatcher
        // consumes.
        this.suggester = new InstoreDataFlowSuggester(importStart, workerMaxThread, inQueue);
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public InstoreDataFlowSuggester getSuggester() {
        return suggester;
    }

    /**
     * Filled by prepareEntities before entityBlankDynamicObjectSemaphore is released.
     */
    public Table<String, String, Map<String, String>> getComboItems() {
        return comboItems;
    }

    /**
     * 等待所有入库子线程结束；未曾有子线程时立即返回
     */
    public void waiteChildFinished(int permits) {
        // Taking all permits blocks until every running child has returned its own, and releasing
        // them right away restores the count. Permits are clamped to the range 1 to
        // childThreadPermits. Example: 0 becomes 1, and 10 with 4 permits becomes 4.
        int count = Math.min(Math.max(permits, 1), childThreadPermits);
        childThreadSemaphore.acquireUninterruptibly(count);
        childThreadSemaphore.release(count);
    }

    @Override
    public Object call() throws Exception {
        ImportContext importContext = importStart.getImportContext();
        try {
            MethodUtil.syncRequestTraceId(importContext.getRc());
            LOG.info(name + "_started.");
            try {
                prepareEntities(importContext);
            } finally {
                // Released in finally so that code waiting for the blank objects is not blocked
                // forever if preparation throws.
                entityBlankDynamicObjectSemaphore.release();
            }
            pool = ThreadPools.newCachedThreadPool(name + importContext.getTaskPkId(), 1, childThreadPermits);
            // The upstream stage name given to dispatchBatches is TempStoreDispatcher in serial
            // mode or when related MEMS storing is needed, and DataValidateManager otherwise.
            String producer = importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS()
                    ? TempStoreDispatcher.class.getSimpleName() : DataValidateManager.class.getSimpleName();
            // Passes the suggester's getter and its backlog adjuster as callbacks, so batch size
            // and thread count follow the latest measurements while dispatching.
            dispatchBatches(producer, suggester::getSuggestBatchSize, this::submitBatch, suggester::runDataFlowSuggest);
        } catch (Throwable e) {
            // Errors are logged and recorded instead of rethrown, so the finally block still waits
            // for the children and wakes the main thread.
            LOG.error(name + "_error.", e);
            importStart.writeErrorLog(e);
        } finally {
            // 子线程结束后计数器才是最终值，此时再唤醒主线程
            waiteChildFinished(childThreadPermits);
            // pool is still null when prepareEntities threw before the pool was created.
            if (pool != null) {
                pool.close();
            }
            LOG.info(name + "_end,finishedBillCount:{},successedBillCount:{}",
                    importContext.getFinishedBillCount().get(), importContext.getSuccessedBillCount().get());
            // isEnd is set before notifying, so the woken main thread sees this stage as finished.
            isEnd = true;
            notifyMainThread();
            end();
        }
        return null;
    }

    /**
     * 准备模板各实体的空白对象与下拉项
     */
    private void prepareEntities(ImportContext importContext) {
        // For each template entity, builds a blank object and, for each combo field, a map from
        // both stored value and localized display name to the stored value.
        for (String entity : MethodUtil.getTplAllEntitys(importContext.getTpl())) {
            blankDynamicObjects.put(entity, new HRBaseServiceHelper(entity).generateEmptyDynamicObject());
            for (IDataEntityProperty prop : MetadataServiceHelper.getDataEntityType(entity).getAllFields().values()) {
                if (prop instanceof ComboProp) {
                    Map<String, String> items = new HashMap<>();
                    for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                        items.put(item.getValue(), item.getValue());
                    }
                    for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                        // Display names are put after values, so a name equal to another item's
                        // value wins. Example: items (A, 'Active') and (B, 'A') give A->B, B->B
                        // and Active->A.
                        items.put(item.getName().getLocaleValue(), item.getValue());
                    }
                    // Keyed by entity and field name; a later put for the same pair replaces the
                    // earlier map.
                    comboItems.put(entity, prop.getName(), items);
                }
            }
        }
    }

    private void submitBatch(List<ImportBillData> batch) throws InterruptedException {
        // Runs storeBatch on a child thread through submitChild, passing the suggested thread
        // count and childThreadSemaphore to bound concurrency and a log key for failures.
        submitChild(suggester::getSuggestThreads, childThreadSemaphore, name + "_storeBatch_error.", () -> {
            storeBatch(batch);
            return null;
        });
    }

    /**
     * 按操作类型、主实体与是否多实体分组入库；多实体单据逐张在一个事务中入库
     */
    protected void storeBatch(List<ImportBillData> batch) {
        // The key joins opType, main entity and whether the bill holds more than one entity, for
        // example new&entityA&false. LinkedHashMap keeps groups in first-seen order.
        Map<String, List<ImportBillData>> groups = batch.stream().collect(Collectors.groupingBy(
                billData -> billData.getOpType() + '&' + billData.getMainEntityId() + '&' + (billData.getData().size() > 1),
                LinkedHashMap::new, Collectors.toList()));
        for (List<ImportBillData> group : groups.values()) {
            // Every bill in a group shares the multi-entity flag, so the first bill decides the
            // path.
            if (group.get(0).getData().size() > 1) {
                group.forEach(billData -> storeAndCount(Collections.singletonList(billData), true));
            } else {
                storeAndCount(group, false);
            }
        }
    }

    /**
     * With inTransaction set, only the first bill of the list is stored; otherwise the whole list
     * goes into one operation call. A thrown error writes the exception text as a row error for
     * every bill. finally counts all bills as finished but adds only the successes, which stay 0
     * after an exception.
     */
    protected void storeAndCount(List<ImportBillData> bills, boolean inTransaction) {
        ImportContext importContext = importStart.getImportContext();
        int successed = 0;
        try {
            successed = inTransaction ? (storeInTransaction(bills.get(0)) ? 1 : 0) : storeBills(bills);
        } catch (Throwable e) {
            LOG.error(name + "_store_error.", e);
            importStart.writeErrorLog(e);
            String msg = ImportRowErrorLog.getExceptionInfoWithSys(e);
            bills.forEach(billData -> writeRowError(billData, msg));
        } finally {
            importContext.getFinishedBillCount().addAndGet(bills.size());
            importContext.getSuccessedBillCount().addAndGet(successed);
        }
    }

    /**
     * 单实体单据：整批转换后一次调用操作，返回成功的单据数
     */
    private int storeBills(List<ImportBillData> bills) {
        String entity = bills.get(0).getMainEntityId();
        fireBeforeLoadEntity(bills);
        // dys can be shorter than bills when rows fail conversion; an empty result skips the
        // operation and counts no success.
        DynamicObject[] dys = convert(bills, entity);
        fireAfterConvert(Collections.singletonList(dys));
        if (dys.length == 0) {
            return 0;
        }
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation",
                new BeforeCallOperationEventArgs(importStart.getImportContext(), new ArrayList<>(Arrays.asList(dys))));
        OperationResult result = callOperation(entity, dys);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", new AfterCallOperationEventArgs(importStart.getImportContext()));

        Map<String, ImportBillData> billByPk = new HashMap<>();
        // Bills without a pk cannot be matched to results, so here they get no row error and no
        // success count.
        bills.stream().filter(billData -> billData.getPkId() != null).forEach(billData -> billByPk.put(String.valueOf(billData.getPkId()), billData));
        Set<ImportBillData> failed = new HashSet<>();
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            int index = errorInfo.getDataEntityIndex();
            // Uses the error's entity index into dys, and falls back to the pk the error reports
            // when the index is out of range, for example -1.
            Object pk = index >= 0 && index < dys.length ? dys[index].getPkValue() : errorInfo.getPkValue();
            ImportBillData billData = billByPk.get(String.valueOf(pk));
            if (billData != null) {
                failed.add(billData);
                // Each error writes its own row error, so a bill with three errors logs three
                // messages but is counted once in failed.
                writeRowError(billData, errorInfo.getMessage());
            }
        }
        // Pks are compared as strings so that Long and String values of the same id match.
        Set<String> successPks = result.getSuccessPkIds().stream().map(String::valueOf).collect(Collectors.toSet());
        int successed = 0;
        for (DynamicObject dy : dys) {
            ImportBillData billData = billByPk.get(String.valueOf(dy.getPkValue()));
            if (billData == null || failed.contains(billData)) {
                continue;
            }
            if (successPks.contains(String.valueOf(dy.getPkValue()))) {
                successed++;
            } else {
                // A bill that has no error and is missing from the success ids gets the
                // operation's overall message.
                writeRowError(billData, result.getMessage());
            }
        }
        return successed;
    }

    /**
     * 多实体单据：各实体按multiEntityDbTranSeq顺序在一个事务中调用操作，任一失败整单回滚；
     * excludeMultiEntityDbTran中的实体在事务提交后单独调用
     */
    protected boolean storeInTransaction(ImportBillData billData) {
        ImportContext importContext = importStart.getImportContext();
        // Entities listed in multiEntityDbTranSeq come first in configured order, limited to those
        // present in the bill, and the bill's other entities are appended after them. Example:
        // sequence [B, C, D] and bill entities A and B give B, then A.
        Set<String> entities = new LinkedHashSet<>(importContext.getMultiEntityDbTranSeq());
        entities.retainAll(billData.getData().keySet());
        entities.addAll(billData.getData().keySet());
        Set<String> excluded = importContext.getExcludeMultiEntityDbTran() == null
                ? Collections.emptySet() : importContext.getExcludeMultiEntityDbTran();
        fireBeforeLoadEntity(Collections.singletonList(billData));
        Map<String, List<DynamicObject>> entityDys = new LinkedHashMap<>();
        for (String entity : entities) {
            List<ImportBillData> entityBills = splitByEntity(billData, entity);
            // Each entity is converted separately so that its rows keep their own opType, pk and
            // row span.
            DynamicObject[] dys = convert(entityBills, entity);
            if (dys.length < entityBills.size()) {
                // 转换失败的行已记录错误
                return false;
            }
            entityDys.put(entity, new ArrayList<>(Arrays.asList(dys)));
        }
        // Links are set after every entity has converted and before the plugin events, so plugins
        // see the relation fields already filled.
        linkRelations(billData.getMainEntityId(), entityDys);
        fireAfterConvert(entityDys.values().stream().map(dys -> dys.toArray(new DynamicObject[0])).collect(Collectors.toList()));
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation",
                new BeforeCallOperationEventArgs(importContext, new ArrayList<>(Collections.singletonList(entityDys))));

        Set<String> hasCallOpEntitys = new LinkedHashSet<>();
        String error = null;
        // Calling markRollback before the try-with-resources closes the handle makes every
        // operation called inside roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                for (Map.Entry<String, List<DynamicObject>> entry : entityDys.entrySet()) {
                    // Excluded entities are skipped here and stored only after commit, outside the
                    // rollback.
                    if (excluded.contains(entry.getKey())) {
                        continue;
                    }
                    hasCallOpEntitys.add(entry.getKey());
                    error = getError(callOperation(entry.getKey(), entry.getValue().toArray(new DynamicObject[0])));
                    if (error != null) {
                        // Stops at the first failing entity, so later entities are not called and
                        // hasCallOpEntitys lists only those attempted.
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // A runtime exception becomes the error message, so the rollback path runs instead
                // of the exception escaping the transaction.
                LOG.error(name + "_callOperation_error.", e);
                error = ImportRowErrorLog.getExceptionInfoWithSys(e);
            }
            if (error != null) {
                tx.markRollback();
            }
        }
        if (error != null) {
            LOG.info(name + "_rollback,sheet:{},rows:{}-{},calledEntitys:{}", billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), hasCallOpEntitys);
            // Plugins receive the entities whose operations were called and then rolled back.
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback",
                    new AfterDbTanRollbackEventArgs(importContext, hasCallOpEntitys));
        } else {
            for (Map.Entry<String, List<DynamicObject>> entry : entityDys.entrySet()) {
                // Excluded entities run after commit in map order. The first error stops later
                // calls, while earlier excluded saves and the committed transaction remain.
                if (excluded.contains(entry.getKey()) && error == null) {
                    error = getError(callOperation(entry.getKey(), entry.getValue().toArray(new DynamicObject[0])));
                }
            }
        }
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", new AfterCallOperationEventArgs(importContext));
        if (error != null) {
            // A single row error covers the whole bill's row span.
            writeRowError(billData, error);
        }
        return error == null;
    }

    /**
     * 按模板的关联字段关联单据中的各实体：关联实体的关联字段取主实体关联字段的值，引用主实体的基础资料字段直接引用主实体对象
     */
    private void linkRelations(String mainEntity, Map<String, List<DynamicObject>> entityDys) {
        // Each entity's relation spec is 'targetField,sourceField'. The main entity, a missing
        // spec (split of null gives null) and specs with any other length are skipped. Example
        // 'person,id': if person is a BasedataProp it gets the main object, otherwise the main
        // object's id value.
        Map<String, String> relationField = importStart.getImportContext().getEntityRelationField();
        // Every related object is linked to the first converted main object.
        DynamicObject main = entityDys.get(mainEntity).get(0);
        entityDys.forEach((entity, dys) -> {
            String[] props = entity.equals(mainEntity) ? null : StringUtils.split(relationField.get(entity), ',');
            if (props != null && props.length == 2) {
                boolean reference = MetadataServiceHelper.getDataEntityType(entity).getProperties().get(props[0]) instanceof BasedataProp;
                dys.forEach(dy -> dy.set(props[0], reference ? main : main.get(props[1])));
            }
        });
    }

    /**
     * 单据中某实体的数据拆为只含该实体的单据：多行数据每行一张，行上带$opType、id与起止行
     */
    private List<ImportBillData> splitByEntity(ImportBillData billData, String entity) {
        Object value = billData.getData().get(entity);
        List<JSONObject> rows = new ArrayList<>();
        // A JSONArray gives one bill per row; any other value is cast to a single JSONObject row.
        if (value instanceof JSONArray) {
            ((JSONArray) value).forEach(row -> rows.add((JSONObject) row));
        } else {
            rows.add((JSONObject) value);
        }
        boolean isMain = entity.equals(billData.getMainEntityId());
        String sheetName = value instanceof JSONArray
                ? MethodUtil.reversalMap(importStart.getImportContext().getSheetEntityMap()).get(entity) : null;
        List<ImportBillData> entityBills = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            ImportBillData entityBill = new ImportBillData();
            JSONObject data = new JSONObject();
            data.put(entity, row);
            entityBill.setData(data);
            entityBill.setMainEntityId(entity);
            entityBill.setSheetName(sheetName == null ? billData.getSheetName() : sheetName);
            // Row-level $startIndex and $endIndex replace the parent's span, so errors point at
            // the child row.
            Integer start = row.getInteger("$startIndex");
            Integer end = row.getInteger("$endIndex");
            entityBill.setStartIndex(start == null ? billData.getStartIndex() : start);
            entityBill.setEndIndex(end == null ? billData.getEndIndex() : end);
            String rowOpType = row.getString("$opType");
            // The main entity keeps the parent's opType and pk; related rows use their own
            // $opType, which defaults to new, and their own id.
            entityBill.setOpType(isMain ? billData.getOpType() : (rowOpType == null ? "new" : rowOpType));
            entityBill.setPkId(isMain ? billData.getPkId() : row.getLong("id"));
            entityBills.add(entityBill);
        }
        return entityBills;
    }

    /**
     * 按操作类型分组转换；删除时按更新方式取出系统中的对象
     */
    private DynamicObject[] convert(List<ImportBillData> bills, String entity) {
        boolean delete = "delete".equals(getSubmitOP());
        // Creates a blank object when prepareEntities did not cover this entity.
        DynamicObject blank = blankDynamicObjects.computeIfAbsent(entity, key -> new HRBaseServiceHelper(key).generateEmptyDynamicObject());
        DataConvertDynamicObject converter = new DataConvertDynamicObject(importStart, this);
        List<DynamicObject> dys = new ArrayList<>(bills.size());
        Map<String, List<ImportBillData>> groups = bills.stream().collect(Collectors.groupingBy(
                billData -> delete ? "update" : billData.getOpType(), LinkedHashMap::new, Collectors.toList()));
        // Groups are joined in first-seen order, so the output follows grouping rather than input
        // order. Example: bills new, update, new give new, new, update.
        groups.forEach((groupType, groupBills) -> dys.addAll(Arrays.asList(converter.toDynamicObject(groupBills, groupType, blank))));
        return dys.toArray(new DynamicObject[0]);
    }

    private OperationResult callOperation(String entity, DynamicObject[] dys) {
        long start = System.currentTimeMillis();
        // Wall time of each call goes to the suggester together with the array size, so slow saves
        // shrink later batches. It is also added to the monitor's statistics for each entity.
        OperationResult result = OperationServiceHelper.executeOperate(getSubmitOP(), entity, dys, OperateOption.create());
        long expense = System.currentTimeMillis() - start;
        suggester.addCallExpense(expense, dys.length);
        importStart.getMonitor().addExpenseStatistics("callOperation_" + entity, expense, false);
        return result;
    }

    private String getSubmitOP() {
        Object submitOP = importStart.getImportContext().getExtOption().get("submitOP");
        // Defaults to save when submitOP is not set.
        return submitOP == null ? "save" : (String) submitOP;
    }

    /**
     * Returns null on success. Otherwise joins the non-blank per-error messages with ';', and
     * falls back to the overall message when there are none.
     */
    private static String getError(OperationResult result) {
        if (result.isSuccess()) {
            return null;
        }
        List<String> messages = result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        return messages.isEmpty() ? result.getMessage() : String.join(";", messages);
    }

    private void fireBeforeLoadEntity(List<ImportBillData> bills) {
        // 与单据一一对应的查询条件
        List<QFilter> qFilters = bills.stream().map(billData -> new QFilter("id", "=", billData.getPkId() == null ? 0L : billData.getPkId()))
                .collect(Collectors.toList());
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeLoadEntity",
                new BeforeLoadEntityEventArgs(importStart.getImportContext(), bills, qFilters));
    }

    private void fireAfterConvert(List<DynamicObject[]> listDys) {
        // afterLoadEntity fires before AfterConvertDynamicObjects, and both fire only after
        // conversion is complete.
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterLoadEntity",
                new AfterLoadEntityEventArgs(importStart.getImportContext(), listDys));
        HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects",
                new AfterConvertDynamicObjectsEventArgs(importStart.getImportContext()));
    }

    private void writeRowError(ImportBillData billData, String msg) {
        // A blank message is replaced by a localized default text.
        importStart.writeRowErrorLog(new ImportRowErrorLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                StringUtils.isBlank(msg) ? ResManager.loadKDString("入库失败。", "InstoreDispatcher_0", "hrmp-hies-import", new Object[0]) : msg, importStart.getImportContext().getImportLog()));
    }
}
