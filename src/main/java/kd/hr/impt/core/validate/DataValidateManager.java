/*
 * Runs the validation stage of an import. It reads parsed bills from the parser queue, cuts them
 * into batches and validates each batch on a pooled child thread, then passes bills without row
 * errors to the output queue. call() first builds one shared DataValidateParams and collects
 * plugin validators, then dispatches batches. Each child splits its batch by operation type and
 * main entity and runs a per-thread validator chain over each group. Finished and passed counts
 * live in the ImportContext, and a semaphore sized to the thread limit lets call() wait for
 * running batches.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据校验：从解析队列取单据，按操作类型与主实体分批交给子线程校验，校验通过的单据放入输出队列
 */
public class DataValidateManager extends ImportWorker {
    private static final Log LOG = LogFactory.getLog(DataValidateManager.class);

    /**
     * 内置校验器的顺序，与插件注册时的ValidatorEnum名称对应
     */
    private static final String[] INNER_VALIDATOR_KEYS = {"MUST_FILL_IN_VALIDATOR", "EXISTS_VALIDATOR",
            "FIELD_CONTROL_VALIDATOR", "DATA_RULE_PERM_VALIDATOR", "CONTROLLED_BD_PERM_VALIDATOR"};

    /**
     * Plugin validators registered under any name that is not a built-in key are grouped under
     * this key.
     */
    private static final String CUSTOM_KEY = ValidatorEnum.CUSTOM_VALIDATOR.name();

    /**
     * Built with the same thread limit and output queue; it supplies getSuggestThreads to each
     * batch submission and runDataFlowSuggest to the dispatch loop.
     */
    private final ValidateDataFlowSuggester suggester;

    /**
     * Set once by initValidateParams and shared by the inner validators of every thread;
     * copyExtUniqueVal updates it under the instance lock.
     */
    private DataValidateParams dataValidateParams;

    /**
     * 插件注册的校验器，按ValidatorEnum名称分组；非内置名称归入自定义校验器
     */
    private final Map<String, List<AbstractValidateHandler>> pluginValidators = new HashMap<>();

    /**
     * 内置校验器保存单次调用的状态，非线程安全，每个校验线程一套
     */
    private final ThreadLocal<List<AbstractValidateHandler>> validators = ThreadLocal.withInitial(this::createValidators);

    public DataValidateManager(ImportStart importStart, ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        super(DataValidateManager.class.getSimpleName(), importStart, importStart.getPaserQueue(), outQueue, workerMaxThread);
        this.suggester = new ValidateDataFlowSuggester(importStart, workerMaxThread, outQueue);
    }

    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    @Override
    public Object call() throws Exception {
        ImportContext importContext = importStart.getImportContext();
        // A workerMaxThread of zero or less still yields one permit and one pool thread.
        int maxThread = Math.max(workerMaxThread, 1);
        Semaphore threadPermits = new Semaphore(maxThread);
        try {
            MethodUtil.syncRequestTraceId(importContext.getRc());
            LOG.info(name + "_started.");
            // This must run before any batch is submitted, because each thread's validator chain
            // is built from the params and plugin lists it fills.
            initValidateParams(importContext);
            pool = ThreadPools.newCachedThreadPool(name + importContext.getTaskPkId(), 1, maxThread);
            int batchSize = getBatchSize(importContext);
            // dispatchBatches gets the Parser stage name, the fixed batch size, submitBatch as the
            // per-batch action and the suggester's runDataFlowSuggest.
            dispatchBatches(Parser.class.getSimpleName(), () -> batchSize, batch -> submitBatch(batch, threadPermits),
                    suggester::runDataFlowSuggest);
        } catch (Throwable e) {
            LOG.error("DataValidateManager_error.", e);
            importStart.writeErrorLog(e);
        } finally {
            // 等待所有校验线程结束，计数器随之确定
            threadPermits.acquireUninterruptibly(maxThread);
            threadPermits.release(maxThread);
            // pool stays null if initialisation failed before the pool was created.
            if (pool != null) {
                pool.close();
            }
            LOG.info(name + "_end,finishedValidateBillCount:{},successedValidateBillCount:{}",
                    importContext.getFinishedValidateBillCount().get(), importContext.getSuccessedValidateBillCount().get());
            end();
        }
        return null;
    }

    private int getBatchSize(ImportContext importContext) {
        String cusBatchSize = importContext.getCusValidateBatchSize();
        // Examples: "50" gives 50, while "0", "-5", "abc", an empty string or null give 100. A
        // digit string too large for int makes parseInt throw, and call() catches and logs that
        // error.
        return StringUtils.isNumeric(cusBatchSize) && Integer.parseInt(cusBatchSize) > 0 ? Integer.parseInt(cusBatchSize) : 100;
    }

    private void submitBatch(List<ImportBillData> batch, Semaphore threadPermits) throws InterruptedException {
        submitChild(suggester::getSuggestThreads, threadPermits, "DataValidateManager_validateBatch_error.", () -> {
            validateBatch(batch);
            return null;
        });
    }

    /**
     * 同批校验的单据必须操作类型与主实体一致（ExistsValidator取首张单据的操作类型与主实体）
     */
    private void validateBatch(List<ImportBillData> batch) throws InterruptedException {
        // Example: bills of types new/A, update/A and new/A form group "new&A" with two bills and
        // group "update&A" with one, in first-seen order.
        Map<String, List<ImportBillData>> groups = batch.stream().collect(Collectors.groupingBy(
                billData -> billData.getOpType() + '&' + billData.getMainEntityId(), LinkedHashMap::new, Collectors.toList()));
        for (List<ImportBillData> group : groups.values()) {
            validateGroup(group);
        }
    }

    private void validateGroup(List<ImportBillData> group) throws InterruptedException {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        try {
            BeforeValidateEventArgs beforeArgs = new BeforeValidateEventArgs(importContext, group);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeValidate", beforeArgs);
            copyExtUniqueVal(beforeArgs);
            // validators.get() builds this thread's chain on first use, which needs
            // initValidateParams to have finished, and reuses the chain for later groups on the
            // same thread.
            for (AbstractValidateHandler handler : validators.get()) {
                runValidator(handler, group);
            }
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterValidate", new AfterValidateEventArgs(importContext));
        } catch (Throwable e) {
            // 校验过程异常时，整批单据按失败处理
            LOG.error("DataValidateManager_validateGroup_error.", e);
            importStart.writeErrorLog(e);
            String msg = ImportRowErrorLog.getExceptionInfoWithSys(e);
            // Every bill in the group gets the same system error text over its rows from start to
            // end.
            for (ImportBillData billData : group) {
                importStart.writeRowErrorLog(new ImportRowErrorLog(billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), msg, importContext.getImportLog()));
            }
        }
        // This tally also runs after an exception. Each bill reached is counted as finished, and
        // only bills with no row error in their ranges are counted as passed and forwarded.
        for (ImportBillData billData : group) {
            importContext.getFinishedValidateBillCount().incrementAndGet();
            if (!isFailed(billData)) {
                importContext.getSuccessedValidateBillCount().incrementAndGet();
                // 导入已停止，其余单据不再等待入队
                if (!outQueue.put(billData)) {
                    break;
                }
            }
        }
        // The measured time covers the plugin events, all validators and the queue puts for the
        // group.
        importStart.getMonitor().addExpenseStatistics("DataValidateManager_validate", System.currentTimeMillis() - start, false);
    }

    private void runValidator(AbstractValidateHandler handler, List<ImportBillData> group) {
        long start = System.currentTimeMillis();
        // The set is built just before ExistsValidator runs, so it reflects errors written by the
        // validators ahead of it in the chain.
        if (handler instanceof ExistsValidator) {
            // 已有错误的单据行，存在性分析时跳过
            Set<Integer> failedRows = new HashSet<>();
            group.stream().filter(this::isFailed).forEach(billData -> failedRows.add(billData.getStartIndex()));
            ((ExistsValidator) handler).setFormatFailedRowIndex(failedRows);
        }
        // Exceptions from inner validators propagate to validateGroup and fail the whole group.
        if (handler instanceof InnerValidateHandler) {
            handler.validate(group, importStart.getImportContext().getImportLog());
        } else {
            // 用户校验器的异常不影响其他校验器
            try {
                handler.validate(group, importStart.getImportContext().getImportLog());
            } catch (Throwable e) {
                LOG.error("DataValidateManager_userValidator_error:" + handler.getClass().getName(), e);
                importStart.writeErrorLog(e);
            }
        }
        importStart.getMonitor().addExpenseStatistics(handler.getClass().getSimpleName(), System.currentTimeMillis() - start, false);
    }

    /**
     * 单据的起止行内存在行错误即为失败；多行的关联实体数据再按其所在sheet与起止行检查
     */
    private boolean isFailed(ImportBillData billData) {
        ImportContext importContext = importStart.getImportContext();
        Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext.getImportLog().getRowErrors();
        // Example: a bill on sheet S1 spanning rows 5 to 7 fails when S1 has an error logged at
        // row 6.
        if (hasRowError(rowErrors.get(billData.getSheetName()), billData.getStartIndex(), billData.getEndIndex())) {
            return true;
        }
        // Inverting sheet -> entity gives entity -> sheet, so array values keyed by an entity can
        // be checked against that entity's sheet; the inverse is rebuilt on each call.
        Map<String, String> entitySheetMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
        for (Map.Entry<String, Object> entry : billData.getData().entrySet()) {
            // Only array values whose key names an entity with a sheet are checked here; other
            // values lie within the bill's own range.
            if (!(entry.getValue() instanceof JSONArray) || entitySheetMap.get(entry.getKey()) == null) {
                continue;
            }
            ConcurrentHashMap<Integer, ImportRowErrorLog> sheetErrors = rowErrors.get(entitySheetMap.get(entry.getKey()));
            for (Object row : (JSONArray) entry.getValue()) {
                Integer rowStart = ((JSONObject) row).getInteger("$startIndex");
                Integer rowEnd = ((JSONObject) row).getInteger("$endIndex");
                // Rows without $startIndex are skipped, and a missing $endIndex turns the check
                // into a single-row check.
                if (rowStart != null && hasRowError(sheetErrors, rowStart, rowEnd == null ? rowStart : rowEnd)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The scan is inclusive at both ends; if start is greater than end, nothing is checked and the
     * result is false.
     */
    private static boolean hasRowError(Map<Integer, ImportRowErrorLog> sheetErrors, int start, int end) {
        if (sheetErrors == null || sheetErrors.isEmpty()) {
            return false;
        }
        for (int row = start; row <= end; row++) {
            if (sheetErrors.containsKey(row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized because groups run on several threads and share one params object. A non-null
     * map from the latest beforeValidate replaces the earlier one, while null leaves it unchanged.
     */
    private synchronized void copyExtUniqueVal(BeforeValidateEventArgs args) {
        if (args.getF7ExtUniqueValMap() != null) {
            dataValidateParams.setF7ExtUniqueValMap(args.getF7ExtUniqueValMap());
        }
        if (args.getEntityExtUniqueValMap() != null) {
            dataValidateParams.setEntityExtUniqueValMap(args.getEntityExtUniqueValMap());
        }
    }

    /**
     * 构建唯一的校验参数与基础资料容器（容器同时放入上下文，供入库转换使用），并收集插件注册的校验器
     */
    private void initValidateParams(ImportContext importContext) {
        DynamicObject tpl = importContext.getTpl();
        // The params' flag is true only when the template's importtype is delete.
        DataValidateParams params = new DataValidateParams("delete".equals(tpl.getString("importtype")));
        params.setImportStart(importStart);
        params.setTpl(tpl);
        params.setSerialModel(importContext.isSerialModel());
        BaseDataContainer container = new BaseDataContainer();
        // The same container goes into both the context and the params.
        importContext.setBaseDataContainer(container);
        params.setBaseDataContainer(container);
        Table<String, String, BOSExpression> dataRuleScripts = HashBasedTable.create();
        Map<String, List<IDataEntityProperty>> mustFillInFields = new HashMap<>();
        JSONObject defValues = new JSONObject();
        String appId = importContext.getAppId();
        for (String entity : MethodUtil.getTplAllEntitys(tpl)) {
            // Each entity gets one data-rule script per permission status, using the status that
            // each of new, update and delete maps to.
            for (String opType : new String[]{"new", "update", "delete"}) {
                String status = DataValidateServiceHelper.getPermissionStatus(opType);
                dataRuleScripts.put(entity, status, DataValidateServiceHelper.getDataRuleScript(status, entity, appId));
            }
            params.setNonFieldPermMap(entity, DataValidateServiceHelper.getFieldControlRules(appId, entity));
            // Both helpers read the template field config for the entity, which may be absent;
            // each helper handles null.
            mustFillInFields.put(entity, getMustFillInFields(entity, importContext.getTplFieldConfig().get(entity)));
            putDefValues(defValues, entity, importContext.getTplFieldConfig().get(entity));
        }
        params.setEntity2DataRuleScript(dataRuleScripts);
        params.setEntity2MustFillInFields(mustFillInFields);
        params.setTplFieldDefValue(defValues);
        params.setEntityToNumberKey(new HashMap<>());
        // Column maps come from the Parser worker registered under its simple name.
        Parser parser = (Parser) importStart.getWorkers().get(Parser.class.getSimpleName());
        params.setCellIndexOfEntities(parser.getCellIndexOfEntities());
        params.setCellNameIndexOfEntities(parser.getCellNameIndexOfEntities());
        this.dataValidateParams = params;

        // Plugins add validators to this event's args; the event fires after the params are
        // stored.
        BeforeInitValidatorEventArgs args = new BeforeInitValidatorEventArgs(importContext);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeInitValidator", args);
        args.getValidators().forEach((key, handlers) -> {
            String validatorName = key.name();
            boolean inner = false;
            for (String innerKey : INNER_VALIDATOR_KEYS) {
                // Example: key EXISTS_VALIDATOR joins its own list, while CUSTOM_VALIDATOR or any
                // other name joins the custom list.
                inner |= innerKey.equals(validatorName);
            }
            pluginValidators.computeIfAbsent(inner ? validatorName : CUSTOM_KEY, k -> new ArrayList<>()).addAll(handlers);
        });
    }

    /**
     * 模板字段行配置的默认值：实体 -> 字段所在的实体或分录 -> 字段 -> 默认值
     */
    private static void putDefValues(JSONObject defValues, String entity, Map<String, DynamicObject> fieldConfig) {
        // Example: entity E with field f in entry en and defvalue "1" yields
        // {"E":{"en":{"f":"1"}}}. Fields unknown to the metadata, and fields with blank defaults,
        // are skipped.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        if (fieldConfig != null) {
            fieldConfig.forEach((fieldKey, config) -> {
                IDataEntityProperty prop = entityType.getAllFields().get(fieldKey);
                if (prop != null && StringUtils.isNotBlank(config.getString("defvalue"))) {
                    ((JSONObject) ((JSONObject) defValues.computeIfAbsent(entity, k -> new JSONObject()))
                            .computeIfAbsent(prop.getParent().getName(), k -> new JSONObject())).put(fieldKey, config.getString("defvalue"));
                }
            });
        }
    }

    /**
     * 模板中标记为必录的字段
     */
    private static List<IDataEntityProperty> getMustFillInFields(String entity, Map<String, DynamicObject> fieldConfig) {
        // Returns an empty list when the entity has no field config; field keys unknown to the
        // metadata are skipped.
        List<IDataEntityProperty> fields = new ArrayList<>();
        if (fieldConfig == null) {
            return fields;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        fieldConfig.forEach((fieldKey, config) -> {
            IDataEntityProperty prop = entityType.getAllFields().get(fieldKey);
            if (prop != null && config.getBoolean("ismustinput")) {
                fields.add(prop);
            }
        });
        return fields;
    }

    /**
     * 校验顺序：前置自定义校验器、各内置校验器（其前后为同键的插件校验器）、后置自定义校验器
     */
    private List<AbstractValidateHandler> createValidators() {
        // Inner validators are created fresh on each call, so each thread keeps its own state;
        // plugin handler objects are the same in every thread's chain.
        InnerValidateHandler[] innerValidators = {new MustFillInValidator(), new ExistsValidator(), new FieldControlValidator(),
                new DataRulePermValidator(), new ControlledBDPermValidator()};
        List<AbstractValidateHandler> chain = new ArrayList<>();
        addPluginValidators(chain, CUSTOM_KEY, ValidatorOrderEnum.BEFORE);
        // INNER_VALIDATOR_KEYS and innerValidators are paired by index, so their orders must
        // agree.
        for (int i = 0; i < innerValidators.length; i++) {
            addPluginValidators(chain, INNER_VALIDATOR_KEYS[i], ValidatorOrderEnum.BEFORE);
            innerValidators[i].setDataValidateParams(dataValidateParams);
            innerValidators[i].setEnable(true);
            chain.add(innerValidators[i]);
            addPluginValidators(chain, INNER_VALIDATOR_KEYS[i], ValidatorOrderEnum.AFTER);
        }
        addPluginValidators(chain, CUSTOM_KEY, ValidatorOrderEnum.AFTER);
        return chain;
    }

    private void addPluginValidators(List<AbstractValidateHandler> chain, String key, ValidatorOrderEnum role) {
        // A handler whose role is not BEFORE counts as AFTER, and a key with no registrations adds
        // nothing.
        for (AbstractValidateHandler handler : pluginValidators.getOrDefault(key, new ArrayList<>())) {
            boolean before = handler.setValidatorRole() == ValidatorOrderEnum.BEFORE;
            if (before == (role == ValidatorOrderEnum.BEFORE)) {
                chain.add(handler);
            }
        }
    }
}
