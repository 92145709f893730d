/*
 * Runs one import as a pipeline of workers on its own thread pool. The Parser feeds paserQueue and
 * the validators read it. Validated bills then go to tempStoreQueue when serial order or related
 * in-store is needed, and to waitInStoreQueue otherwise, where the in-store dispatcher consumes
 * them. Every worker is registered in the workers map under its name, and the Parser and Monitor
 * must already be there before start() runs. start() blocks on syncLock until the in-store
 * dispatcher reports its end. It then calls end(), which submits a Reporter when some bills did
 * not succeed and otherwise deletes the local temp file.
 */
package kd.hr.impt.core.init;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.ImportContextArgsDto;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.end.Reporter;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.monitor.Progresser;
import kd.hr.impt.core.monitor.Terminator;
import kd.hr.impt.core.monitor.TimeRemainingAnalyser;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.save.CustomInstoreDispatcher;
import kd.hr.impt.core.save.InstoreDataFlowSuggester;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;

import org.apache.commons.lang3.StringUtils;

public class ImportStart {

    private static Log log = LogFactory.getLog(ImportStart.class);

    /**
     * start() waits on this monitor, so the store stage must notify through this same object for
     * the main thread to wake.
     */
    public Object syncLock = new Object();//仅同步使用
    private ImportContext importContext;
    private ThreadPool pool;
    /**
     * Workers keyed by name; getMonitor and getInstoreDispatcher look entries up by class simple
     * name, so those names must match what the workers register under.
     */
    private Map<String, ImportWorker> workers;
    /**
     * 解析后的单据队列
     */
    private ImportQueue<ImportBillData> paserQueue;
    /**
     * 校验完成待暂存的单据队列
     */
    private ImportQueue<ImportBillData> tempStoreQueue;
    /**
     * 待入库的单据队列
     */
    private ImportQueue<ImportBillData> waitInStoreQueue;

    /**
     * Volatile so the value set in end() is seen by other threads without locking.
     */
    private volatile boolean isStoped = false;
    private volatile boolean isMainThreadInterrupt = false;

    /**
     * The pool name includes the trace id of the RequestContext, so a request context must be
     * present on the constructing thread.
     */
    public ImportStart(ImportContext importContext) {
        this.pool = ThreadPools.newCachedThreadPool(ImportStart.class.getSimpleName() + RequestContext.get().getTraceId(),
                6, 15);
        this.importContext = importContext;
        this.workers = Maps.newHashMapWithExpectedSize(10);
    }


    public ThreadPool getPool() {
        return pool;
    }

    public Map<String, ImportWorker> getWorkers() {
        return workers;
    }

    public boolean isMainThreadInterrupt() {
        return isMainThreadInterrupt;
    }

    public void setMainThreadInterrupt(boolean mainThreadInterrupt) {
        isMainThreadInterrupt = mainThreadInterrupt;
    }

    /**
     * @see ImportWorker
     */
    public void start() throws Exception {
        log.info(ImportStart.class.getSimpleName() + "_start.");
        //触发上下文初始化插件事件
        fireSetImportContextEvent();

        // This runs after the afterInitContext plugin event, so a queue size that a plugin sets on
        // the context takes effect here.
        int configQueueSize = getConfigQueueSize(this);
        //负责存各个环节队列
        this.paserQueue = new ImportQueue<>("paserQueue", new LinkedBlockingQueue<>(configQueueSize), this);
        this.tempStoreQueue = new ImportQueue<>("tempStoreQueue", new LinkedBlockingQueue<>(configQueueSize), this);
        this.waitInStoreQueue = new ImportQueue<>("waitInStoreQueue", new LinkedBlockingQueue<>(configQueueSize), this);
        //单据解析器
        Parser parser = (Parser) getWorkers().get(Parser.class.getSimpleName());
        parser.setOutQueue(paserQueue);
        // Status is marked and the Terminator submitted before any pipeline worker starts.
        initImportStatus();
        Progresser progresser = new Progresser(this);

        int validateWorkerMaxThread = ValidateDataFlowSuggester.getWorkerMaxThread(this);
        //数据校验
        //强制依赖或含序时 ，先走暂存
        ImportQueue<ImportBillData> validaOutQueue = importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS()
                ? tempStoreQueue : waitInStoreQueue;
        // The validators write to tempStoreQueue only when the TempStoreDispatcher below is also
        // started, since both checks use the same condition, so that queue always has a consumer
        // when it is used.
        DataValidateManager dataValidateManager = new DataValidateManager(this, validaOutQueue, validateWorkerMaxThread);
        //数据入库
        InstoreDispatcher instoreDispatcher = startInstoreDispatcher();

        TimeRemainingAnalyser timeRemainingAnalyser = new TimeRemainingAnalyser(this);

        //保存各个环节的工人
        workers.put(progresser.getName(), progresser);
        workers.put(dataValidateManager.getName(), dataValidateManager);
        workers.put(instoreDispatcher.getName(), instoreDispatcher);
        workers.put(timeRemainingAnalyser.getName(), timeRemainingAnalyser);

        //启动各个环节工人
        pool.submit(getMonitor());
        pool.submit(progresser);
        pool.submit(workers.get(Parser.class.getSimpleName()));
        pool.submit(dataValidateManager);
        pool.submit(instoreDispatcher);
        pool.submit(timeRemainingAnalyser);

        //有依赖需求
        if (importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS()) {
            TempStoreDispatcher storeDispatcher = new TempStoreDispatcher(this);
            pool.submit(storeDispatcher);
            workers.put(storeDispatcher.getName(), storeDispatcher);
        }

        log.info(ImportStart.class.getSimpleName() + "_started.");
        // Waits until the store stage has ended, so an early or spurious wakeup does not go on to
        // end() while workers still run; the store stage keeps notifying until the import stops.
        synchronized (syncLock) {
            // The loop re-checks isEnd after every wakeup, so the pipeline ends only once the
            // in-store dispatcher itself reports that it has finished.
            while (!instoreDispatcher.isEnd()) {
                syncLock.wait();
            }
        }


        // In serial mode fewer validated bills than the total means a report; otherwise fewer
        // successful bills does. For example, 100 bills with 98 successes calls end(true), and a
        // Reporter writes the failure file.
        if (importContext.isSerialModel() && importContext.getSuccessedValidateBillCount().get() < importContext.getTotalBillCount()) {
            //有序列模板时，校验通过的记录小于总数时直接报错误文件
            end(true);
        } else if (importContext.getSuccessedBillCount().get() < importContext.getTotalBillCount()) {
            //成功的条数小于总数时直接报错误文件
            end(true);
        } else {
            end(false);
        }
    }


    /**
     * 事件结束
     *
     * @param needReport 是否需要生成报告
     */
    public void end(boolean needReport) {
        // With a report, the Reporter is submitted and deletes the temp file itself; without one,
        // the file is deleted here, and a failure is only logged.
        if (needReport) {
            //结束后生成错误文件
            Reporter reporter = new Reporter(this);
            workers.put(reporter.getName(), reporter);
            pool.submit(reporter);
        } else {
            try {
                //无需生成错误文件，直接删除本地临时文件
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable e) {
                log.error(e);
            }
        }
        // isStoped is set and the pool closed right after the Reporter is submitted, without
        // waiting for it here.
        isStoped = true;
        pool.close();
        log.info("ImportStart_normally_finished!");
    }

    /**
     * @see Terminator
     */
    private void initImportStatus() throws Exception {
        //标记任务运行状态
        IHRAppCache cache = HRAppCache.get("hies");
        // Marks the task as "run" in the shared cache under a key built from the task id, then
        // starts the Terminator and registers it like the other workers.
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "run");
        Terminator terminator = new Terminator(this);
        pool.submit(terminator);
        workers.put(terminator.getName(), terminator);
    }


    public void writeRowErrorLog(ImportRowErrorLog errorLog) {
        this.getImportContext().getImportLog().writeRowLog(errorLog);
    }

    /**
     * Synchronized because workers on several threads report errors here. Nothing is logged after
     * the user terminates the import. A new entry is added only while the list holds 5 or fewer,
     * so at most 6 are kept.
     */
    public synchronized void writeErrorLog(Throwable throwable) {
        try {
            boolean userHasTerminator = importContext.isUserHasTerminator();
            if (userHasTerminator) {
                return;
            }
            List<String> errorLogs = this.getImportContext().getImportLog().getErrorLogs();
            if (errorLogs.size() > 5) {
                return;
            }
            String errorLog = HIESUtil.formatException(throwable);
            this.getImportContext().getImportLog().getErrorLogs().add(errorLog);
        } catch (Throwable e) {
            log.error("ImportStart_writeErrorLog.", e);
        }
    }

    public Monitor getMonitor() {
        // Returns null when no Monitor was registered, and the cast assumes that entry under this
        // name is a Monitor.
        return (Monitor) workers.get(Monitor.class.getSimpleName());
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public void setPaserQueue(ImportQueue<ImportBillData> paserQueue) {
        this.paserQueue = paserQueue;
    }

    public ImportQueue<ImportBillData> getTempStoreQueue() {
        return tempStoreQueue;
    }

    public void setTempStoreQueue(ImportQueue<ImportBillData> tempStoreQueue) {
        this.tempStoreQueue = tempStoreQueue;
    }

    public ImportQueue<ImportBillData> getWaitInStoreQueue() {
        return waitInStoreQueue;
    }

    public void setWaitInStoreQueue(ImportQueue<ImportBillData> waitInStoreQueue) {
        this.waitInStoreQueue = waitInStoreQueue;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean stoped) {
        isStoped = stoped;
    }

    private void fireSetImportContextEvent() {
        // The plugin event may change the context, and the resulting options are then copied into
        // the Monitor's trace under afterInitContextEventParams; this needs the Monitor to be
        // registered already.
        ImportContextArgsDto dto = new ImportContextArgsDto(importContext);
        dto.setImportContext(importContext);
        HRImpPluginEngine.fireImptPluginEvent(this, "afterInitContext", dto);
        ConcurrentHashMap<String, Object> other = this.getMonitor().getImportTrace().getOther();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("entityIdToUniqueValMap", importContext.getEntityIdToUniqueValMap());
        map.put("multiEntityDbTranSeq", importContext.getMultiEntityDbTranSeq());
        map.put("excludeMultiEntityDbTran", importContext.getExcludeMultiEntityDbTran());
        map.put("callopStandExpense", importContext.getExtOption().get("callopStandExpense"));
        map.put("disableRepeatDataValidator", importContext.getExtOption().get("disableRepeatDataValidator"));
        map.put("enableBatchMultiCallOp", importContext.isEnableBatchMultiCallOp());
        map.put("enableSequenceInstore", importContext.isEnableSequenceInstore());
        map.put("enableRowStatistics", importContext.isEnableRowStatistics());
        map.put("customInstoreParam", importContext.getCustomInstoreParam());
        map.put("cusValidateBatchSize",importContext.getCusValidateBatchSize());
        map.put("cusValidateMaxThread",importContext.getCusValidateMaxThread());
        map.put("cusQueueSize",importContext.getCusQueueSize());
        other.put("afterInitContextEventParams", map);
    }

    /**
     * 启动InstoreDispatcher
     */

    private InstoreDispatcher startInstoreDispatcher() throws InterruptedException {
        // A custom in-store param with sync set limits the dispatcher to 1 thread; otherwise the
        // suggested thread count is used.
        int opWorkerMaxThread = InstoreDataFlowSuggester.getWorkerMaxThread(this);
        CustomInstoreParam customInstoreParam = importContext.getCustomInstoreParam();

        InstoreDispatcher instoreDispatcher = null;
        if (null == customInstoreParam) {
            //标准
            instoreDispatcher = new InstoreDispatcher(this, opWorkerMaxThread);
        } else {
            //自定义
            instoreDispatcher = new CustomInstoreDispatcher(this, customInstoreParam.isSync()?1:opWorkerMaxThread);
        }
        // One permit is taken before the dispatcher is returned; if none is free, the call blocks,
        // and an interrupt surfaces as InterruptedException from start().
        instoreDispatcher.getEntityBlankDynamicObjectSemaphore().acquire();
        return instoreDispatcher;
    }


    /**
     * 获取当前的InstoreDispatcher
     */
    public InstoreDispatcher getInstoreDispatcher() {
        // A custom in-store param selects the custom dispatcher's class name as the key, matching
        // the type startInstoreDispatcher built.
        String instoreDispatcherName = importContext.getCustomInstoreParam() != null //自定义
                ? CustomInstoreDispatcher.class.getSimpleName() : InstoreDispatcher.class.getSimpleName();
        return (InstoreDispatcher) this.getWorkers().get(instoreDispatcherName);
    }

    /**
     * 获取导入队列长度
     */
    private static int getConfigQueueSize(ImportStart importStart) {
        // Only the custom values "1000" and "2000" override the configured default; any other
        // value, such as "500", keeps the default.
        int size = MCConfigConstant.getQueueSize();
        String cusQueueSize = importStart.getImportContext().getCusQueueSize();
        if (StringUtils.isNotEmpty(cusQueueSize)) {
            switch (cusQueueSize) {
                case "1000":
                    size = 1000;
                    break;
                case "2000":
                    size = 2000;
                    break;
                default:
                    break;
            }
        }
        return size;
    }
}
