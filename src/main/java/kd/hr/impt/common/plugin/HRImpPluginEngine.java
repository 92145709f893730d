/*
 * Dispatches import lifecycle events to the loaded user plugins. A static table maps each event
 * name to a consumer that casts the shared event argument to that event's type and calls the
 * matching HRImportPlugin hook on every plugin, in list order. Callers pass an event name and
 * arguments to one of the two fireImptPluginEvent overloads. The ImportStart overload reads the
 * plugins from the import context and reports exceptions and slow calls to the import monitor,
 * while the list overload only logs slow calls. afterInitContext copies context settings into
 * per-plugin arguments and writes each plugin's changes back, and afterImportComplete hands
 * plugins a snapshot of the import counters.
 */
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * 人力云导入插件事件分发器，按事件名触发用户插件
 */
@ExcludeFromJacocoGeneratedReport
public class HRImpPluginEngine {

    /**
     * Used only by the list overload, to log slow dispatches.
     */
    private static Log log = LogFactory.getLog(HRImpPluginEngine.class);

    /**
     * 事件名与插件触发逻辑的映射
     */
    private static final Map<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>>() {
        // The table is an anonymous HashMap subclass filled in its instance initializer, hence the
        // serial version id; it is built once when the class loads, and the code here only reads
        // it with get afterwards.
        private static final long serialVersionUID = -2968592180970395648L;

        {
            // Keys are matched exactly, case included: most start in lower case, but
            // AfterQueryRefBd, AfterF7Matched and AfterConvertDynamicObjects are registered
            // capitalised, so callers must use those spellings. Each simple entry casts params to
            // the event's own args type, so passing another type throws ClassCastException at the
            // first plugin. Every plugin receives the same args object and sees any changes
            // earlier plugins made to it.
            put("afterLoadUserPlugin",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));

            put("afterLoadStartPage",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterLoadStartPage((AfterLoadStartPageEventArgs) params)));

            put("afterUploadFile",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterUploadFile((AfterUploadFileEventArgs) params)));

            put("beforeShowTemplateSelectList",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params)));

            put("beforeWriteData",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeWriteData((BeforeWriteDataEventArgs) params)));

            put("beforeTemplateValidate",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeTemplateValidate((BeforeTemplateValidateEventArgs) params)));

            put("afterTemplateValidate",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterTemplateValidate((AfterTemplateValidateEventArgs) params)));

            put("beforeCreateHeaderColumn",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));

            // Here params is an ImportContextArgsDto wrapping the ImportContext, and each plugin
            // gets a fresh AfterInitContextArgs filled from the context's current settings. The
            // plugin's results are written back to the context before the next plugin's args are
            // built, so plugins form a chain: if the first changes cusQueueSize from 1000 to 500,
            // the second starts from 500.
            put("afterInitContext", (List<HRImportPlugin> plugins, AbstractEventArgs params) -> {
                for (HRImportPlugin userImportPlugin : plugins) {
                    ImportContextArgsDto dto = (ImportContextArgsDto) params;
                    ImportContext importContext = dto.getImportContext();
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());

                    args.setEntityIdToUniqueValMap(importContext.getEntityIdToUniqueValMap());

                    args.setMultiEntityDbTranSeq(importContext.getMultiEntityDbTranSeq());
                    args.setExcludeMultiEntityDbTran(importContext.getExcludeMultiEntityDbTran());

                    // These three settings live in the context's extOption map rather than in
                    // fields, so they are cast from Object; a value of another type stored under
                    // those keys throws ClassCastException here.
                    args.setSubmitOP((String) importContext.getExtOption().get("submitOP"));
                    args.setCallopStandExpense((Integer) importContext.getExtOption().get("callopStandExpense"));
                    args.setDisableRepeatDataValidator((Boolean) importContext.getExtOption().get("disableRepeatDataValidator"));

                    args.setEnableBatchMultiCallOp(importContext.isEnableBatchMultiCallOp());

                    args.setCustomInstoreParam(importContext.getCustomInstoreParam());
                    args.setEnableSequenceInstore(importContext.isEnableSequenceInstore());

                    args.setEnableRowStatistics(importContext.isEnableRowStatistics());

                    args.setCusValidateBatchSize(importContext.getCusValidateBatchSize());
                    args.setCusValidateMaxThread(importContext.getCusValidateMaxThread());
                    args.setCusQueueSize(importContext.getCusQueueSize());

                    // The plugin may change any of the values set above; nothing is read back
                    // until this call returns.
                    userImportPlugin.afterInitContext(args);

                    // 设置importContext
                    importContext.setEntityIdToUniqueValMap(args.getEntityIdToUniqueValMap());

                    // Every value offered to the plugin is copied back, so a value the plugin
                    // leaves untouched is simply written back unchanged.
                    importContext.setMultiEntityDbTranSeq(args.getMultiEntityDbTranSeq());
                    importContext.setExcludeMultiEntityDbTran(args.getExcludeMultiEntityDbTran());

                    // Stored back under the same keys they were read from, so later steps that
                    // read extOption see the plugin's choice.
                    importContext.getExtOption().put("submitOP", args.getSubmitOP());
                    importContext.getExtOption().put("callopStandExpense", args.getCallopStandExpense());
                    importContext.getExtOption().put("disableRepeatDataValidator", args.getDisableRepeatDataValidator());

                    importContext.setEnableBatchMultiCallOp(args.getEnableBatchMultiCallOp());

                    importContext.setEnableSequenceInstore(args.isEnableSequenceInstore());

                    importContext.setEnableRowStatistics(args.isEnableRowStatistics());

                    importContext.setCusValidateBatchSize(args.getCusValidateBatchSize());
                    importContext.setCusValidateMaxThread(args.getCusValidateMaxThread());
                    importContext.setCusQueueSize(args.getCusQueueSize());

                    // 仅串行模式下回写自定义入库参数
                    if (importContext.isSerialModel()) {
                        // The custom instore parameter is offered to every plugin but copied back
                        // only in serial mode; in other modes the plugin's change is discarded,
                        // and the next plugin starts again from the context's unchanged value.
                        importContext.setCustomInstoreParam(args.getCustomInstoreParam());
                    }
                }
            });

            put("afterParseBillData",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterParseBillData((AfterParseBillDataEventArgs) params)));

            put("beforeValidate", (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                    .forEach(userImportPlugin -> userImportPlugin.beforeValidate((BeforeValidateEventArgs) params)));

            put("beforeInitValidator",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeInitValidator((BeforeInitValidatorEventArgs) params)));

            put("beforeLoadEntity",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeLoadEntity((BeforeLoadEntityEventArgs) params)));

            put("afterLoadEntity",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterLoadEntity((AfterLoadEntityEventArgs) params)));

            put("beforeQueryRefBd",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeQueryRefBd((BeforeQueryRefBdEventArgs) params)));

            put("AfterQueryRefBd",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterQueryRefBd((AfterQueryRefBdEventArgs) params)));

            // Same behaviour as the single-expression entries, written as an explicit loop.
            put("AfterF7Matched", (List<HRImportPlugin> plugins, AbstractEventArgs params) -> {
                for (HRImportPlugin userImportPlugin : plugins) {
                    userImportPlugin.afterF7Matched((AfterF7MatchedEventArgs) params);

                }
            });

            put("afterValidate",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterValidate((AfterValidateEventArgs) params)));

            put("AfterConvertDynamicObjects",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterConvertDynamicObjects((AfterConvertDynamicObjectsEventArgs) params)));

            put("beforeCallOperation",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeCallOperation((BeforeCallOperationEventArgs) params)));

            put("afterCallOperation",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterCallOperation((AfterCallOperationEventArgs) params)));

            put("afterDataTempStore",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterDataTempStore((AfterDataTempStoreArgs) params)));

            put("beforeTempStoreInstore",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .beforeTempStoreInstore((BeforeTempStoreInstoreArgs) params)));

            put("afterDbTanRollback",
                    (List<HRImportPlugin> plugins, AbstractEventArgs params) -> plugins
                            .forEach(userImportPlugin -> userImportPlugin
                                    .afterDbTanRollback((AfterDbTanRollbackEventArgs) params)));

            // Also unwraps an ImportContextArgsDto. Each plugin gets its own
            // AfterImportCompleteArgs holding the task id and the counters, read again for each
            // plugin. Nothing is written back, so changes a plugin makes to these args do not
            // reach the context.
            put("afterImportComplete", (List<HRImportPlugin> plugins, AbstractEventArgs params) -> {
                for (HRImportPlugin userImportPlugin : plugins) {
                    ImportContextArgsDto dto = (ImportContextArgsDto) params;
                    ImportContext importContext = dto.getImportContext();
                    AfterImportCompleteArgs args = new AfterImportCompleteArgs(dto.getImportContext());

                    args.setFinishedBillCount(importContext.getFinishedBillCount().get());
                    args.setFinishedRowCount(importContext.getFinishedRowCount());
                    args.setFinishedValidateBillCount(importContext.getFinishedValidateBillCount().get());
                    args.setSuccessedBillCount(importContext.getSuccessedBillCount().get());
                    args.setSuccessedValidateBillCount(importContext.getSuccessedValidateBillCount().get());
                    args.setTaskPkId(importContext.getTaskPkId());
                    args.setTotalBillCount(importContext.getTotalBillCount());
                    args.setTotalRowCount(importContext.getTotalRowCount());

                    userImportPlugin.afterImportComplete(args);
                }
            });
        }
    };

    /**
     * Dispatches eventMethod to the plugins held in the ImportStart's context. With a null or
     * empty plugin list it returns at once, so the arguments are neither cast nor timed.
     * eventMethod must be a key of the table above; otherwise get returns null and accept throws
     * NullPointerException, which is counted and rethrown like any plugin exception.
     */
    public static void fireImptPluginEvent(ImportStart importStart, String eventMethod, AbstractEventArgs params) {
        List<HRImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        try {
            imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        } catch (Throwable e) {
            // Each failure adds one to the monitor's pluginExceptionCount and is rethrown
            // unchanged, so a plugin exception still stops the caller.
            importStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);
            throw e;
        } finally {
            // Runs whether or not a plugin threw, so failed dispatches are timed too. With 150 ms
            // elapsed the expense is recorded under the event name; with exactly 100 ms nothing is
            // recorded.
            long expense = System.currentTimeMillis() - start;
            // 耗时超过100毫秒才做统计
            if (expense > 100) {
                importStart.getMonitor().addExpenseStatistics(eventMethod, expense, false);
            }
        }
    }

    /**
     * Variant for callers without an ImportStart, as UserImportPluginUtil uses for
     * afterLoadUserPlugin. It neither counts exceptions nor reports to a monitor, and because
     * there is no finally block, an exception skips the timing log.
     */
    public static void fireImptPluginEvent(List<HRImportPlugin> userPluginInstances, String eventMethod,
                                           AbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long expense = System.currentTimeMillis() - start;
        // 耗时超过100毫秒才记录日志
        if (expense > 100) {
            // Only the elapsed milliseconds are logged, not the event name.
            log.info("fireUserPluginEvent_expense:" + expense);
        }
    }

}
