/*
 * Monitor runs as one more import worker that, every two seconds, records queue sizes, worker
 * thread counts, flow-suggester values, CPU, memory and base-data cache sizes into importSampling
 * while the import runs. Other import components feed it timings and counters through the public
 * add methods, which build up importPerformance, importTrace and existsValidatorPerformance, each
 * group guarded by its own lock. Every 30 seconds it also takes snapshots of bill and cache counts
 * and recomputes averages. When monitor logging is enabled, once a minute it saves the JSON
 * performance log to the task. After the import stops, it waits up to ten minutes for the other
 * workers to finish, then force-ends any left running, saves the performance and error logs, and
 * ends itself.
 */
package kd.hr.impt.core.monitor;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ExistsValidatorPerformance;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportPerformance;
import kd.hr.impt.common.dto.ImportSampling;
import kd.hr.impt.common.dto.ImportTrace;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.InstoreDataFlowSuggester;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

public class Monitor extends ImportWorker {
    private static Log log = LogFactory.getLog(Monitor.class);
    /**
     * Start of the current reporting window. Only the 60-second log branch resets it, so with
     * monitor logging off the 30-second snapshot runs on every cycle once 30 seconds have passed.
     */
    private long lastRunTimeStap = System.currentTimeMillis();

    public ImportPerformance getImportPerformance() {
        return importPerformance;
    }

    public ImportSampling getImportSampling() {
        return importSampling;
    }

    public ImportTrace getImportTrace() {
        return importTrace;
    }

    public ExistsValidatorPerformance getExistsValidatorPerformance() {
        return existsValidatorPerformance;
    }

    /**
     * Each lock guards one group of counters. otherLock is shared by addOtherTotalCount and
     * addOtherListData because both write importTrace's other map. computeAverageExpense
     * synchronizes on this object instead and takes none of these locks.
     */
    private ReentrantLock expenseLock = new ReentrantLock();
    private ReentrantLock queueLock = new ReentrantLock();
    private ReentrantLock cacheLock = new ReentrantLock();
    private ReentrantLock otherLock = new ReentrantLock();
    private ReentrantLock memsLock = new ReentrantLock();
    private ReentrantLock existValiLock = new ReentrantLock();

    /**
     * These four objects are the whole reported state; getPerformancelog serializes them into the
     * task's performance log.
     */
    private ImportPerformance importPerformance = new ImportPerformance();
    private ImportSampling importSampling = new ImportSampling();
    private ImportTrace importTrace = new ImportTrace();
    private ExistsValidatorPerformance existsValidatorPerformance = new ExistsValidatorPerformance();

    public Monitor(ImportStart importStart) {
        super(Monitor.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        // Sampling phase: runs until the import is stopped or this worker is ended.
        while (!importStart.isStoped() && !isEnd) {
            try {
                // The two-second sleep sets the sampling interval, so each sampling list gains
                // about one entry per two seconds.
                TimeUnit.MILLISECONDS.sleep(2000);
                //1.采样队列
                ImportQueue<ImportBillData> paserQueue = importStart.getPaserQueue();
                addSamplingData(paserQueue.getName(), paserQueue.getQueue().size());

                ImportQueue<ImportBillData> tempStoreQueue = importStart.getTempStoreQueue();
                // The temp-store queue is sampled only in serial model.
                if (importStart.getImportContext().isSerialModel()) {
                    addSamplingData(tempStoreQueue.getName(), tempStoreQueue.getQueue().size());
                }

                ImportQueue<ImportBillData> bdValidateresultQueue = importStart.getWaitInStoreQueue();
                addSamplingData(bdValidateresultQueue.getName(), bdValidateresultQueue.getQueue().size());

                //2.采样工作者
                InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
                // The dispatcher and the workers below may be absent, so each is checked before
                // its suggester and thread counters are read.
                if (instoreDispatcher != null) {
                    InstoreDataFlowSuggester suggester = instoreDispatcher.getSuggester();
                    addSamplingData("instoreSuggestBatchSize", suggester.getSuggestBatchSize());
                    addSamplingData("instoreSuggestThreads", suggester.getSuggestThreads());
                    addSamplingData(instoreDispatcher.getName() + "_workingThreadCount", instoreDispatcher.getChildThreadMonitor().get());
                }

                ImportWorker tempStoreWorker = importStart.getWorkers().get(TempStoreDispatcher.class.getSimpleName());
                if (tempStoreWorker != null) {
                    TempStoreDispatcher tempStoreDispatcher = (TempStoreDispatcher) tempStoreWorker;
                    addSamplingData(tempStoreDispatcher.getName() + "_workingThreadCount", tempStoreDispatcher.getChildThreadMonitor().get());
                }

                ImportWorker validateWorker = importStart.getWorkers().get(DataValidateManager.class.getSimpleName());
                if (validateWorker != null) {
                    DataValidateManager dataValidateManager = (DataValidateManager) validateWorker;
                    ValidateDataFlowSuggester suggester = dataValidateManager.getSuggester();
                    addSamplingData("validatorSuggestThreads", suggester.getSuggestThreads());
                    addSamplingData(dataValidateManager.getName() + "_workingThreadCount", dataValidateManager.getChildThreadMonitor().get());
                }

                //3.采样其他
                BaseDataContainer baseDataContainer = importStart.getImportContext().getBaseDataContainer();
                // With logging on, this runs on every cycle between 30 and 60 seconds after the
                // last log write, because the window resets only when the log is written.
                if (baseDataContainer != null && System.currentTimeMillis() - lastRunTimeStap > 30000) {
                    collectBillCount(importStart.getImportContext());
                    collectBdCacheCount(importStart.getImportContext());
                    //并计算平均耗时
                    computeAverageExpense();
                }

                // A missing cpu or memory key yields null, which addSamplingData silently drops.
                Map<String, String> samplingCpuMem = MethodUtil.samplingCpuMem();
                addSamplingData("memory", samplingCpuMem.get("memory"));
                addSamplingData("cpu", samplingCpuMem.get("cpu"));

                //4.采样基础资料数据
                if (baseDataContainer != null)
                    addSamplingData("existsEntityDyMapCount", importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap().size());

                // The config value is compared as the exact string "true", so any other value
                // disables the periodic task update.
                if ("true".equals(MCConfigConstant.isPrintMonitorLog()) && System.currentTimeMillis() - lastRunTimeStap > 60000) {
                    TaskService.updateTaskPerformance(importStart.getImportContext().getTaskPkId(), getPerformancelog());
                    lastRunTimeStap = System.currentTimeMillis();
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }

        // Shutdown phase: the import has stopped, and the monitor now watches the remaining
        // workers until isEnd becomes true.
        log.info(name + "_timeOut_started.");
        Date start = new Date();
        while (!isEnd) {
            // The list is rebuilt every cycle. It holds workers not yet ended, excluding this
            // monitor by case-insensitive name match.
            List<ImportWorker> alives = new LinkedList<>();
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
                Map<String, ImportWorker> workers = importStart.getWorkers();
                workers.values().forEach(worker -> {
                    if (!worker.isEnd() && !name.equalsIgnoreCase(worker.getName())) {
                        alives.add(worker);
                    }
                });

                //超时10分钟自动杀死
                if (System.currentTimeMillis() - start.getTime() > 10 * 60 * 1000) {
                    //结束剩余的活动
                    alives.forEach(worker -> {
                        // The end flag is set before the pool is shut down, and a shutdown failure
                        // is only logged so the remaining workers still get stopped.
                        worker.setEnd(true);
                        try {
                            MethodUtil.shutdownNowThreadPool(worker.getPool());
                        } catch (Throwable e) {
                            log.error(e);
                        }
                    });
                    //记入超时工作节点
                    List<String> names = alives.stream().map(worker -> worker.getName()).collect(Collectors.toList());
                    // Replaces any previous value under this key with the list of force-stopped
                    // worker names. It is written without otherLock.
                    importTrace.getOther().put("timeOutWorkers", names);
                    //更新性能日志
                    updatePerformancelog();
                    //优雅死亡
                    isEnd = true;
                }
            } catch (Throwable e) {
                log.error(e);
            }
        }
        // Reached only after isEnd is true, whether it was set by the ten-minute timeout or from
        // outside.
        end();
        return null;
    }

    /**
     * The LinkedHashMap fixes the JSON key order as trace, performance, exiValiPerf, sampling. The
     * values are read through importStart's monitor rather than this instance directly.
     */
    public String getPerformancelog() {
        LinkedHashMap<String, Object> jsonMap = new LinkedHashMap();
        jsonMap.put("trace", importStart.getMonitor().getImportTrace());
        jsonMap.put("performance", importStart.getMonitor().getImportPerformance());
        jsonMap.put("exiValiPerf", importStart.getMonitor().getExistsValidatorPerformance());
        jsonMap.put("sampling", importStart.getMonitor().getImportSampling());
        return JSONObject.toJSONString(jsonMap);
    }

    /**
     * Uses the class's simple name as the statistics key.
     */
    public void addExpenseStatistics(Class clazz, Long value, boolean isSingle) {
        String simpleName = clazz.getSimpleName();
        addExpenseStatistics(simpleName, value, isSingle);
    }

    /**
     * Adds value to the key's total. A non-single call also updates the maximum and the execution
     * count, so single calls raise the total without raising the count. Example: calls of 120 and
     * 80 give total 200, max 120, count 2, average 100. A further single call of 50 gives total
     * 250, count 2, average 125. Math.toIntExact throws ArithmeticException if a total leaves int
     * range; the finally block still releases the lock.
     */
    public void addExpenseStatistics(String key, Long value, boolean isSingle) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            expenseLock.lock();
            Map<String, Integer> totalExpense = importPerformance.getTotalExpense();
            Integer oldValue = totalExpense.get(key);
            // The first value for a key starts its total.
            if (ObjectUtils.isEmpty(oldValue)) {
                totalExpense.put(key, Math.toIntExact(value));
            } else {
                totalExpense.put(key, Math.toIntExact(oldValue + value));
            }
            if (isSingle)
                return;
            addMaxExpense(key, value);
            addTotalExcuteCount(key);
        } finally {
            expenseLock.unlock();
        }
    }

    /**
     * value is added to the key's running queue total. total, when given, is offered to the key's
     * maximum, where -1 has a special meaning (see addMaxQueueCount).
     */
    public void addQueueStatistics(String key, Integer value, Integer total) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            queueLock.lock();
            Map<String, Integer> totalQueueCount = importPerformance.getTotalQueueCount();
            Integer oldValue = totalQueueCount.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalQueueCount.put(key, value);
            } else {
                totalQueueCount.put(key, oldValue + value);
            }
            if (total != null) addMaxQueueCount(key, total);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Adds value to the key's running cached-item total; null or empty keys and null values are
     * ignored.
     */
    public void addTotalCachedCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            cacheLock.lock();
            Map<String, Integer> totalCachedCount = importPerformance.getTotalCachedCount();
            Integer oldValue = totalCachedCount.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalCachedCount.put(key, value);
            } else {
                totalCachedCount.put(key, oldValue + value);
            }
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Accumulates an integer counter in importTrace's other map. The key must hold an Integer: a
     * key filled by addOtherListData holds a list, and the cast would throw ClassCastException.
     */
    public void addOtherTotalCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getOther();
            Integer oldValue = (Integer) other.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                other.put(key, value);
            } else {
                other.put(key, oldValue + value);
            }
        } finally {
            otherLock.unlock();
        }
    }

    /**
     * Same accumulation as addOtherTotalCount, but into importTrace's mems map under its own lock.
     */
    public void addMEMSTotalCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            memsLock.lock();
            ConcurrentHashMap<String, Object> mems = importTrace.getMems();
            Integer oldValue = (Integer) mems.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                mems.put(key, value);
            } else {
                mems.put(key, oldValue + value);
            }
        } finally {
            memsLock.unlock();
        }
    }

    /**
     * Appends value to a list under the key, creating a LinkedList on first use. It shares
     * otherLock with addOtherTotalCount.
     */
    public void addOtherListData(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getOther();
            List<Object> logs = (List<Object>) other.computeIfAbsent(key, k -> new LinkedList<>());
            logs.add(value);
        } finally {
            otherLock.unlock();
        }
    }

    /**
     * Appends one sample to the key's list, creating the list on first use. Unlike the other add
     * methods it takes no lock.
     */
    public void addSamplingData(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        Map<String, List<Object>> sampling = importSampling.getSampling();
        List<Object> logs = sampling.computeIfAbsent(key, k -> new LinkedList<>());
        logs.add(value);
    }

    /**
     * Average is total divided by execution count with integer division, e.g. total 250 over count
     * 3 gives 83. Keys with no count, because they only received single calls, get no average and
     * keep any earlier one. Both the import and exists-validator maps are processed.
     */
    public synchronized void computeAverageExpense() {
        Iterator<Map.Entry<String, Integer>> iterator = importPerformance.getTotalExpense().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> next = iterator.next();
            Integer count = importPerformance.getTotalExcuteCount().get(next.getKey());
            if (!ObjectUtils.isEmpty(count)) {
                int avg = next.getValue() / count;
                importPerformance.getAverageExpense().put(next.getKey(), avg);
            }
        }
        Iterator<Map.Entry<String, Integer>> validatorIterator = existsValidatorPerformance.getTotalExpense().entrySet().iterator();
        while (validatorIterator.hasNext()) {
            Map.Entry<String, Integer> next = validatorIterator.next();
            Integer count = existsValidatorPerformance.getTotalExcuteCount().get(next.getKey());
            if (!ObjectUtils.isEmpty(count)) {
                int avg = next.getValue() / count;
                existsValidatorPerformance.getAverageExpense().put(next.getKey(), avg);
            }
        }
    }

    /**
     * -1 always overwrites the stored maximum. Otherwise only a larger value replaces it. Example:
     * max 120, then 90 keeps 120; then -1 stores -1; then 50 replaces it, since 50 > -1.
     */
    private void addMaxExpense(String key, Long value) {
        Map<String, Integer> maxExpense = importPerformance.getMaxExpense();
        Integer oldValue = maxExpense.get(key);
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1L)) {
            maxExpense.put(key, Math.toIntExact(value));
        } else {
            if (value > oldValue) {
                maxExpense.put(key, Math.toIntExact(value));
            }
        }
    }

    /**
     * Counts non-single calls per key, starting at 1; averages divide by this.
     */
    private void addTotalExcuteCount(String key) {
        Map<String, Integer> totalExcuteCount = importPerformance.getTotalExcuteCount();
        Integer count = totalExcuteCount.get(key);
        if (ObjectUtils.isEmpty(count)) {
            totalExcuteCount.put(key, 1);
        } else {
            totalExcuteCount.put(key, ++count);
        }
    }

    /**
     * -1 always overwrites, and once stored it stays: later values are ignored unless they are -1
     * again. Example: 10, then 30 gives 30; then -1 gives -1; then 50 keeps -1.
     */
    private void addMaxQueueCount(String key, Integer value) {
        Map<String, Integer> maxQueueCount = importPerformance.getMaxQueueCount();
        Integer oldValue = maxQueueCount.get(key);
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1)) {
            maxQueueCount.put(key, value);
        } else {
            if (!oldValue.equals(-1)) {
                if (value > oldValue) {
                    maxQueueCount.put(key, value);
                }
            }
        }
    }


    /**
     * Same rules as addExpenseStatistics, applied to existsValidatorPerformance under
     * existValiLock.
     */
    public void addExistsValidatorStat(String key, Long value, boolean isSingle) {
        if (StringUtils.isEmpty(key) || value == null)
            return;
        try {
            existValiLock.lock();
            Map<String, Integer> totalExpense = existsValidatorPerformance.getTotalExpense();
            Integer oldValue = totalExpense.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalExpense.put(key, Math.toIntExact(value));
            } else {
                totalExpense.put(key, Math.toIntExact(oldValue + value));
            }
            if (isSingle)
                return;
            addExistsValidatorMaxExpense(key, value);
            addExistsValidatorTotalExcuteCount(key);
        } finally {
            existValiLock.unlock();
        }

    }

    /**
     * Overwrites the six billCount entries with current values on each call. The validate counts
     * come from the given context, while the other four come from importStart's context.
     */
    public void collectBillCount(ImportContext importContext) {
        HashMap<String, Integer> billCount = getImportTrace().getBillCount();
        int successedBillCount = importStart.getImportContext().getSuccessedBillCount().get();
        int finishedBillCount = importStart.getImportContext().getFinishedBillCount().get();
        int totalBillCount = importStart.getImportContext().getTotalBillCount();
        int totalRowCount = importStart.getImportContext().getTotalRowCount();
        int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
        int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
        //统计数据
        billCount.put("totalRowCount", totalRowCount);
        billCount.put("totalBillCount", totalBillCount);
        billCount.put("successedBillCount", successedBillCount);
        billCount.put("finishedBillCount", finishedBillCount);
        billCount.put("finishedValidateBillCount", finishedValidateBillCount);
        billCount.put("successedValidateBillCount", successedValidateBillCount);
    }

    /**
     * Does nothing without a base-data container. Map counts are the summed sizes of the inner
     * maps, so an outer map holding maps of sizes 3 and 5 reports 8.
     */
    public void collectBdCacheCount(ImportContext importContext) {
        BaseDataContainer baseDataContainer = importContext.getBaseDataContainer();
        if (baseDataContainer == null)
            return;
        HashMap<String, Integer> bdCacheCount = getImportTrace().getBdCacheCount();
        AtomicInteger basedataIdMapCount = new AtomicInteger(0);
        baseDataContainer.getBasedataIdMap().values().forEach(map -> basedataIdMapCount.getAndAdd(map.size()));
        bdCacheCount.put("bdIdMapCount", basedataIdMapCount.get());
        AtomicInteger basedataTableCount = new AtomicInteger(0);
        baseDataContainer.getBasedataTable().values().forEach(map -> basedataTableCount.getAndAdd(map.size()));
        // The AtomicInteger object itself is stored as the sample, not its int value.
        addSamplingData("bdTableCount", basedataTableCount);
        bdCacheCount.put("bdByteDyCount", baseDataContainer.getByteDyCount().get());
        // Byte totals are shown in whole megabytes by integer division, so 3,500,000 bytes reports
        // 3.
        bdCacheCount.put("bdByteDyMemory", baseDataContainer.getByteDyLength().get() / 1024 / 1024);
        bdCacheCount.put("outJVMHeapCount", baseDataContainer.getOutJVMHeapCount().get());
        bdCacheCount.put("bdOutJVMHeapUseSize", baseDataContainer.getOutJVMHeapUseSize() / 1024 / 1024);
        bdCacheCount.put("diskCacheCount", baseDataContainer.getDiskCacheCount().get());
        bdCacheCount.put("existsEntityDyMapCount", baseDataContainer.getExistsEntityDyMap().size());
    }

    /**
     * Same maximum rules as addMaxExpense, applied to the exists-validator statistics.
     */
    private void addExistsValidatorMaxExpense(String key, Long value) {
        Map<String, Integer> maxExpense = existsValidatorPerformance.getMaxExpense();
        Integer oldValue = maxExpense.get(key);
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1L)) {
            maxExpense.put(key, Math.toIntExact(value));
        } else {
            if (value > oldValue) {
                maxExpense.put(key, Math.toIntExact(value));
            }
        }
    }

    /**
     * Counts non-single exists-validator calls per key, starting at 1.
     */
    private void addExistsValidatorTotalExcuteCount(String key) {
        Map<String, Integer> totalExcuteCount = existsValidatorPerformance.getTotalExcuteCount();
        Integer count = totalExcuteCount.get(key);
        if (ObjectUtils.isEmpty(count)) {
            totalExcuteCount.put(key, 1);
        } else {
            totalExcuteCount.put(key, ++count);
        }
    }

    /**
     * Averages are recomputed first so the saved log is current. The task row then gets the
     * performance JSON and the serialized error logs in one update.
     */
    private void updatePerformancelog() {
        TaskInfo info = new TaskInfo();
        ImportContext importContext = importStart.getImportContext();
        info.setId(importContext.getTaskPkId());
        importStart.getMonitor().computeAverageExpense();
        info.setPerformancelog(getPerformancelog());
        info.setSystemerrlog(SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
        TaskInfoHelper.doUpdate(info);
    }
}
