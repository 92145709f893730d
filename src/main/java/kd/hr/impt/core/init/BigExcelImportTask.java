/*
 * Runs one large Excel import on a worker thread. call() restores the caller's request context
 * from params, marks the task as running and starts an asynchronous file download, then fills an
 * ImportContext from the template, the system parameters and params, builds the plugins and hands
 * control to ImportStart.start(). The ImportContext and the Monitor reached through ImportStart
 * are the state that every helper reads and writes. Whatever the outcome, the finally block
 * releases caches, writes a result map to the "hies" app cache, saves the task row, fires the
 * afterImportComplete plugin event and releases the dispatcher's child-thread semaphore.
 */
package kd.hr.impt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.cache.EHcacheDiskCacheManager;
import kd.hr.hies.common.cache.NettyOutJVMHeapManager;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.ImportContextArgsDto;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * @desc: 大数量excel导入执行导入解析任务
 */
public class BigExcelImportTask implements Callable<Object> {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(BigExcelImportTask.class);

    /**
     * 线程控制器
     */
    private ImportTaskDispatcher dispatcher;

    /**
     * 导入业务数据载体
     */
    private Map<String, Object> params;

    /**
     * Counter shared with the caller. call() increments it on entry and decrements it in its
     * innermost finally, so it counts this task for its whole run.
     */
    private AtomicInteger childThreadMonitor;

    /**
     * Only stores references. call() later changes params by removing "requestContext".
     */
    public BigExcelImportTask(Map<String, Object> params, ImportTaskDispatcher dispatcher, AtomicInteger childThreadMonitor) {
        this.childThreadMonitor = childThreadMonitor;
        this.dispatcher = dispatcher;
        this.params = params;
    }

    @Override
    public Object call() throws Exception {
        // Incremented before any import work starts. It is paired with the decrement in the nested
        // finally, which runs even when the wrap-up steps fail.
        childThreadMonitor.getAndIncrement();
        // Baseline for every elapsed time this task records: the trace start time, spendTotalTime
        // in the cache result, this class's expense statistic and the "total" expense in
        // saveTaskInfo.
        long start = System.currentTimeMillis();
        ImportContext importContext = new ImportContext();
        importContext.setRecoveryTask((Boolean) params.get("isRecoveryTask"));
        // Every helper below reaches this context through importStart.getImportContext(), so they
        // all share one context object.
        ImportStart importStart = new ImportStart(importContext);
        try {
            Long taskPkid = (Long) params.get("taskPkId");
            // Registered by name in the workers map, as the Parser is below.
            Monitor monitor = new Monitor(importStart);
            importStart.getWorkers().put(monitor.getName(), monitor);
            // Runs before the request context is restored, so it uses only params and values from
            // the local machine.
            recordTraceLog(importStart, params, start);
            // Because the entry is removed rather than read, the params JSON logged below no
            // longer contains the request context.
            Object sourceRc = params.remove("requestContext");
            // Accepts either a live RequestContext or its JSON text, which is parsed back from
            // toString(). A null entry throws there, and the Throwable catch handles it.
            if (sourceRc instanceof RequestContext) {
                RequestContext.set((RequestContext) sourceRc);
            } else {
                RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
            }
            // Called right after the context is set, so it works on the restored context. The same
            // trace id is then copied into the trace's other map.
            MethodUtil.syncRequestTraceId(RequestContext.get());
            ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
            other.put("traceId", RequestContext.get().getTraceId());
            logger.info("BigExcelImportTask_started!trace_id=" + RequestContext.get().getTraceId() + ",params=" + JSONObject.toJSONString(params));
            //   获取requestContext
            importContext.setRc(RequestContext.get());
            // 任务状态变量设置
            TaskService.updateTaskAFOOTStatus(taskPkid);
            // 1.初始化下载解析导入文件
            importContext.setFilePath((String) params.get("fileUrl"));
            // asyncDownloadFile looks the parser up with the key Parser.class.getSimpleName().
            // getName() has to return that key, and the parser has to be registered before the
            // download is started.
            Parser parser = new Parser(importStart);
            importStart.getWorkers().put(parser.getName(), parser);
            //  异步下载文件
            asyncDownloadFile(importStart);
            // 2.初始化系统配置参数
            initGlobalSysParam(importContext);
            // 3.初始化用户导入配置参数
            importContext.setImportLog(new ImportLog());
            importContext.setTaskPkId(taskPkid);
            // tplpkid arrives as a String. A non-numeric value throws NumberFormatException, which
            // ends in the Throwable catch.
            importContext.setTplPkid(Long.parseLong((String) params.get("tplpkid")));
            // getTpl reads the id set on the line above, so it has to come after it. The next four
            // settings are all derived from the loaded template.
            importContext.setTpl(getTpl(importStart));
            importContext.setTplFieldConfig(HIESUtil.getTplFieldConfig(importContext.getTpl()));
            importContext.setEntityBdFieldMainPropName(MethodUtil.initEntityF7MainPropName(importContext.getTpl()));
            importContext.setExtOption(initExtOption(params, importContext.getTpl()));
            importContext.setNeedRelationInStoreForMEMS(HIESUtil.needRelationInStoreForMEMS(importContext.getTpl()));
            // Serial mode is on for every value except the exact string "concurrent", null
            // included.
            importContext.setSerialModel(initSerialModel(params.get("serialModel")));
            // parseBoolean gives false for null and for anything other than "true" in any letter
            // case.
            importContext.setsMPartInstore(Boolean.parseBoolean((String) params.get("sMPartInstore")));
            importContext.setAppId((String) params.get("appId"));
            importContext.setServiceAppId((String) params.get("ServiceAppId"));
            importContext.setMainFormId((String) params.get("formId"));
            importContext.setPageId((String) params.get("pageId"));
            // Going through String.valueOf accepts the size as a number or as text. A missing key
            // gives the text "null", which throws NumberFormatException.
            importContext.setFileSize(Long.valueOf(String.valueOf(params.get("fileSize"))));
            importContext.setFileName((String) params.get("fileName"));
            // Needs the template set above, and it writes the relation fields into the monitor's
            // trace.
            initEntityCofigInfo(importContext, importStart);
            // 初始化分片导入已经保存的sheet及其行数
            importContext.setSheetEntityMap(JSONObject.parseObject((String) params.get("sheetEntityMap"), Map.class));
            // Parsed from JSON strings in params. totalRow must already be an Integer.
            importContext.setSheetRowCountMap(JSONObject.parseObject((String) params.get("sheetCountRow"), Map.class));
            importContext.setEffectSheetNames(JSONObject.parseObject((String) params.get("effectSheetNames"), List.class));
            importContext.setTotalRowCount((Integer) params.get("totalRow"));
            // Keeps the suffix from the last dot, dot included; for example "/tmp/a.b.xlsx" gives
            // ".xlsx". A path with no dot makes lastIndexOf return -1, and substring(-1) throws.
            importContext.setFileType(importContext.getFilePath().substring(importContext.getFilePath().lastIndexOf(".")));
            importContext.setEntityType(MetadataServiceHelper.getDataEntityType(importContext.getMainFormId()));
            other.put("serialModel", importContext.isSerialModel());
            other.put("sMPartInstore", importContext.issMPartInstore());
            // 初始化导入插件
            initUserPlugin(importStart, (String) params.get("importPlugin"));

            // Runs the import itself, so every context setting above has to be in place first. The
            // "finished" status below is written only if start() returns normally.
            importStart.start();
            // 精确进度，通知前端导入结束
            IHRAppCache cache = HRAppCache.get("hies");
            // The status key is built from the task id, the IMPORT key type and "status". The
            // interrupt branch writes "stop" under the same key.
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "finished");
        } catch (InterruptedException e) {
            logger.error("BigExcelImportTask_recievered_InterruptedException", e);
            // The user and system terminator flags are copied into the trace so it shows which
            // side stopped the run.
            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();
            importStart.getMonitor().getImportTrace().getOther().put("sysTerminator", sysTerminator);
            importStart.getMonitor().getImportTrace().getOther().put("userHasTerminator", userHasTerminator);
            //同步中断导入任务
            if (importStart != null) {
                importStart.end(false);
                IHRAppCache cache = HRAppCache.get("hies");
                // Marks the task as stopped rather than finished. Other failures write neither
                // status.
                cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "stop");
                logger.info("BigExcelImportTask_user_normally_InterruptedException.");
            }
        } catch (Throwable ex) {
            logger.error("BigExcelImportTask_recievered_Exception", ex);
            if (importStart != null) {
                importStart.end(false);
            }
            // Any non-interrupt failure is written to the error log and flags a system
            // termination, which saveTaskInfo turns into TaskState.TERMINATED.
            importStart.writeErrorLog(ex);
            importContext.setSysTerminator(true);
        } finally {
            try {
                // A static flag, shared by all tasks in the JVM, that is reset when each task
                // ends.
                TempStoreDispatcher.hasExtentColum = false;
                releaseCache(importContext);
                // Must be set before collectAppCacheData and saveTaskInfo, which both read
                // userEndTime; saveTaskInfo casts it to Long.
                importContext.getExtOption().put("userEndTime", System.currentTimeMillis());
                // 往任务进度日志上写数据
                collectAppCacheData(importStart, start);
                // Progress is reported as 100 whether the run succeeded, failed or was stopped.
                IEGlobalTaskUtil.feedbackProgress(String.valueOf(importContext.getTaskPkId()), 100, ImportCacheKeyType.IMPORT);
                // 记录消费时间
                importStart.getMonitor().addExpenseStatistics(BigExcelImportTask.class, System.currentTimeMillis() - start, true);
                // 最后填充任务表
                TaskInfo taskInfo = saveTaskInfo(importStart, start);
                ImportContextArgsDto dto = new ImportContextArgsDto(importContext);
                dto.setImportContext(importContext);
                // 完成后触发用户自定义插件
                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterImportComplete", dto);
                logger.info("Systemerrlog->" + taskInfo.getSystemerrlog());
                OperateLogService.commonWriteLog(importContext.getAppId(),
                        importContext.getMainFormId(),
                        "bigExcelImport",
                        new MultiLangEnumBridge("开始导入", "BigExcelImportTask_0", "hrmp-hies-import"),
                        new MultiLangEnumBridge("导入完成", "BigExcelImportTask_1", "hrmp-hies-import"));
            } catch (Throwable e) {
                // A failure in any wrap-up step is only logged, and the later steps in this block
                // are skipped. The nested finally still releases the counter and the semaphore.
                logger.error("BigExcelImportTask_finally_error.", e);
            } finally {
                // 释放执行线程控制信号量，上面的收尾步骤出错时也释放
                childThreadMonitor.getAndDecrement();
                // Released exactly once for each call(), on every path that reaches the try block.
                dispatcher.getChildThreadSemaphore().release();
            }
        }
        // Always returns null. Results are reported through the app cache and the task table.
        return null;
    }

    /**
     * 用户导入插件实例化
     *
     * @param importPlugins
     */
    private void initUserPlugin(ImportStart importStart, String importPlugins) {
        ImportContext importContext = importStart.getImportContext();
        String templatePlugins = importContext.getTpl().getString("plugin");
        List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(importContext.getTpl());
        // Merges the plugin names from params with the template's "plugin" field. The extParam
        // option, the custom params and every entity of the template are passed along to build the
        // instances.
        List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugins, templatePlugins, null, (String) importContext.getExtOption().get("extParam"), importContext.getCustomParams(), tplAllEntitys);
        importContext.setUserPluginInstances(hrImportPlugin);
    }

    /**
     * Writes the final counts, timings and terminator flags as one map under the task's "result"
     * cache key, next to the "status" key set in call().
     */
    private void collectAppCacheData(ImportStart importStart, long start) {
        // 等待存储线程执行完成
        InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
        if (instoreDispatcher != null) {
            // Blocks until the store workers finish, using their maximum thread count, so the
            // counters read below no longer change.
            instoreDispatcher.waiteChildFinished(instoreDispatcher.getWorkerMaxThread());
        }
        ImportContext importContext = importStart.getImportContext();
        int successedBillCount = importContext.getSuccessedBillCount().get();
        int finishedBillCount = importContext.getFinishedBillCount().get();
        int totalBillCount = importContext.getTotalBillCount();
        int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
        int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
        long expense = System.currentTimeMillis() - start;
        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("spendTotalTime", String.valueOf(expense));
        customData.put("successedBillCount", String.valueOf(successedBillCount));
        customData.put("finishedBillCount", String.valueOf(finishedBillCount));
        customData.put("totalBillCount", String.valueOf(totalBillCount));
        customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
        customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));
        // Progress is stored as the integer 100, while the counts and times are stored as strings.
        customData.put("progress", 100);
        boolean isSysTerminator = importContext.isSysTerminator();
        customData.put("sysTerminator", isSysTerminator);
        boolean userTerminator = importContext.isUserHasTerminator();
        customData.put("userHasTerminator", userTerminator);
        // String.valueOf turns a missing start or end time into the text "null" instead of
        // throwing.
        customData.put("userStartTime", String.valueOf(importContext.getExtOption().get("userStartTime")));
        customData.put("userEndTime", String.valueOf(importContext.getExtOption().get("userEndTime")));
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "result"), customData);
    }

    /**
     * Builds the mutable option map shared through the context. Later steps add to it, such as
     * userEndTime in call().
     */
    private Map<String, Object> initExtOption(Map<String, Object> params, DynamicObject tpl) {
        Map<String, Object> option = new HashMap<>();
        option.put("userStartTime", params.get("userStartTime"));
        option.put("extParam", params.get("extParam"));
        option.put("callopStandExpense", MCConfigConstant.getStandExpense());
        option.put("disableRepeatDataValidator", false);
        String importtype = tpl.getString("importtype");
        // Only the template import type "delete" submits deletes; any other value, null included,
        // submits saves.
        if ("delete".equals(importtype)) {
            option.put("submitOP", "delete");
        } else {
            option.put("submitOP", "save");
        }
        return option;
    }

    /**
     * Returns true, meaning serial, for every input except "concurrent".
     */
    private boolean initSerialModel(Object serialModel) {
        if (!"concurrent".equals(serialModel)) {
            return true;
        }
        return false;
    }

    /**
     * The main entity always comes first in multiEntityDbTranSeq, followed by the related entities
     * in template order; this list is the database operation order. For each child with both
     * relation props set, the part after the first '.' is kept; e.g. "a.b" and "c.d"
     * give "b,d". The main entity maps to a comma-joined list of all right-hand props. Because
     * that list comes from a HashSet, duplicates are dropped and the order is not fixed.
     */
    private void initEntityCofigInfo(ImportContext importContext, ImportStart importStart) {
        // 初始化多实体数据库操作顺序和主子实体唯一验唯一标识
        List<String> multiEntityDbTranSeq = Lists.newArrayListWithCapacity(6);
        Map<String, String> entityUniqueVal = Maps.newHashMapWithExpectedSize(6);
        // The main entity's unique value comes from the template header, and each related entity's
        // comes from its relation row.
        String mainEntityId = importContext.getTpl().getString("entity.id");
        String mainentityuniqueval = importContext.getTpl().getString("mainentityuniqueval");
        entityUniqueVal.put(mainEntityId, mainentityuniqueval);
        multiEntityDbTranSeq.add(mainEntityId);
        DynamicObjectCollection entityrelation = importContext.getTpl().getDynamicObjectCollection("entityrelation");
        Map<String, String> entityRelationField = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        Set<String> allRelatMainEntityFields = new HashSet<>();
        for (DynamicObject child : entityrelation) {
            String childId = child.getString("rentity.id");
            String entityuniqueval = child.getString("entityuniqueval");
            // A child id that repeats overwrites its unique value but is added to the order list
            // again.
            entityUniqueVal.put(childId, entityuniqueval);
            multiEntityDbTranSeq.add(childId);
            String relationleftprop = child.getString("relationleftprop");
            String relationrightprop = child.getString("relationrightprop");
            if (StringUtils.isNotEmpty(relationleftprop) &&
                    StringUtils.isNotEmpty(relationrightprop)) {
                // indexOf gives -1 when there is no dot, so substring(0) keeps the whole value;
                // for example "b" stays "b".
                relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
                relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);
                entityRelationField.put(childId, relationleftprop + ',' + relationrightprop);
                allRelatMainEntityFields.add(relationrightprop);
            }
        }
        importContext.setEntityIdToUniqueValMap(entityUniqueVal);
        importContext.setMultiEntityDbTranSeq(multiEntityDbTranSeq);
        // With no complete relation pairs, the main entity maps to an empty string.
        entityRelationField.put(mainEntityId, String.join(",", allRelatMainEntityFields));
        importContext.setEntityRelationField(entityRelationField);
        // The same map is also stored in the trace's mems map.
        importStart.getMonitor().getImportTrace().getMems().put("entityRelationField", entityRelationField);
    }

    /**
     * 保存任务结果信息
     *
     * @param importStart
     * @param start
     */
    private TaskInfo saveTaskInfo(ImportStart importStart, long start) {
        // Fills and saves the final task row from the context and the monitor. Any exception is
        // only logged, and the partly filled info is still returned.
        TaskInfo info = new TaskInfo();
        try {
            ImportContext importContext = importStart.getImportContext();
            info.setId(importContext.getTaskPkId());
            info.setTotalamount(importContext.getTotalBillCount());
            info.setSucamount(importContext.getSuccessedBillCount().get());
            // Failures are the total minus the successes; for example, a total of 100 and 97
            // successes gives 3.
            info.setFailamount(importContext.getTotalBillCount() - importContext.getSuccessedBillCount().get());
            Long starttime = (Long) importContext.getExtOption().get("userStartTime");
            Long endtime = (Long) importContext.getExtOption().get("userEndTime");
            info.setEtime(new Date(endtime));
            // Cost is in milliseconds, cast to int; for example, a start of 1000 and an end of
            // 4500 give 3500. A missing start time fails when it is unboxed, and the outer catch
            // handles it.
            info.setTotalcost((int) (endtime - starttime));
            info.setProgress(100);
            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();
            // 正常运行结束
            if (!sysTerminator && !userHasTerminator) {
                info.setStatus(TaskState.FINISHED);
                // 只有全数据导入成功为成功
                if (importContext.getTotalBillCount() == importContext.getSuccessedBillCount().get()) {
                    info.setResult(TaskResult.SUCCESS);
                } else {
                    info.setResult(TaskResult.FAIL);
                }
            } else {
                // 系统终止或用户终止
                info.setStatus(TaskState.TERMINATED);
            }
            // 用户终止记录终止时间
            if (userHasTerminator) {
                // Only a user stop records the interruption time. A system stop leaves it unset.
                info.setInttime(new Date());
            }
            long expense = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics("total", expense, true);
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
            other.put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());
            // 获取jvm信息
            other.put("jvm", SerializationUtils.toJsonString(ManagementFactory.getRuntimeMXBean().getInputArguments()));
            // The monitor's counts and averages are collected before getPerformancelog so the
            // saved log includes them.
            importStart.getMonitor().collectBillCount(importContext);
            importStart.getMonitor().collectBdCacheCount(importContext);
            importStart.getMonitor().computeAverageExpense();
            info.setPerformancelog(importStart.getMonitor().getPerformancelog());
            // 系统级别错误
            info.setSystemerrlog(SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
            Map<String, Object> validataMap = Maps.newHashMapWithExpectedSize(3);
            validataMap.put("rows", importContext.getImportLog().getRowErrors());
            validataMap.put("errors", importContext.getImportLog().getErrorInfos());
            // Non-string map keys, such as numeric row keys, are written as JSON strings.
            info.setDatavalidlog(JSONObject.toJSONString(validataMap, SerializerFeature.WriteNonStringKeyAsString));
            StringBuilder str = new StringBuilder();
            // Each plugin class name is followed by a comma, for example "a.B,c.D,".
            importContext.getUserPluginInstances().forEach(pl -> {
                str.append(pl.getClass().getName());
                str.append(",");
            });
            info.setPluginrunlog(str.toString());
            Map<String, Object> extparamMap = Maps.newHashMapWithExpectedSize(16);
            extparamMap.put("successedValidateBillCount", successedValidateBillCount);
            info.setExtparam(JSONObject.toJSONString(extparamMap));
            TaskInfoHelper.doUpdate(info);
        } catch (Throwable e) {
            logger.error("saveTaskInfo_exception.", e);
        }
        return info;
    }

    /**
     * Loads the template by the id already in the context and records the time under "loadTpl".
     */
    private DynamicObject getTpl(ImportStart importStart) {
        long start = System.currentTimeMillis();
        DynamicObject tpl = TemplateConfService.load(importStart.getImportContext().getTplPkid());
        importStart.getMonitor().addExpenseStatistics("loadTpl", System.currentTimeMillis() - start, true);
        return tpl;
    }

    private void initGlobalSysParam(ImportContext context) {
        QFilter[] qFilters = null;
        // Loads the hies_diaesysparam record with no filter and stores it on the context.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        context.setSysParam(sysparam);
    }

    private void asyncDownloadFile(ImportStart importStart) throws InterruptedException {
        ImportContext importContext = importStart.getImportContext();
        Parser parser = (Parser) importStart.getWorkers().get(Parser.class.getSimpleName());
        // The permit is taken on the calling thread before the task is submitted and released only
        // in the download task's finally, so it is held for the whole download. An interrupt while
        // waiting here reaches call()'s InterruptedException branch.
        parser.getFileDownloadSemaphore().acquire();
        importStart.getPool().submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                long start = System.currentTimeMillis();
                logger.info("asyncDownloadFileTask_started.");
                try {
                    // Runs on a pool thread, so the trace id is synced again before the download.
                    MethodUtil.syncRequestTraceId(RequestContext.get());
                    String localPath = ImportFileUtil.downloadFile(importContext.getFilePath());
                    // Set only when the download succeeds. A failure writes the error log and
                    // leaves the local path unset.
                    importContext.setFileLocalPath(localPath);
                } catch (Throwable e) {
                    logger.error(e);
                    importStart.writeErrorLog(e);
                    return null;
                } finally {
                    parser.getFileDownloadSemaphore().release();
                    importStart.getMonitor().addExpenseStatistics("asyncDownloadFileTask", System.currentTimeMillis() - start, true);
                }
                return null;
            }
        });
    }

    private void recordTraceLog(ImportStart importStart, Map map, long startTime) {
        ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
        other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
        other.put("sourceIp", map.get("sourceIp"));
        other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
        // Reads the field params, while the other entries come from map; call() passes the same
        // object for both.
        other.put("isRecoveryTask", params.get("isRecoveryTask"));
        other.put("routeAppId", map.get("routeAppId"));
        other.put("taskPkId", map.get("taskPkId"));
        other.put("memoryConfig", MethodUtil.getMemoryConfig());
    }

    /**
     * 任务结束，关闭缓冲
     */
    private void releaseCache(ImportContext importContext) {
        // Each manager is checked for null separately, so a missing heap manager does not stop the
        // disk cache from closing.
        BaseDataContainer baseDataContainer = importContext.getBaseDataContainer();
        if (baseDataContainer != null) {
            NettyOutJVMHeapManager outJVMHeapManager = baseDataContainer.getOutJVMHeapManager();
            if (outJVMHeapManager != null) {
                outJVMHeapManager.release();
            }
            EHcacheDiskCacheManager diskCacheManager = baseDataContainer.getDiskCacheManager();
            if (diskCacheManager != null) {
                diskCacheManager.close();
            }
        }
    }
}
