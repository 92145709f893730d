/*
 * Checks imported bill rows against stored data and rewrites the row JSON so that each base data,
 * multi-select base data, reference bill and administrative division value carries the id of the
 * record it names. validate first sorts rows into new or existing ones, then walks every row to
 * gather lookup requests into BaseDataWrapping objects (keyed entity&base entity&field) and
 * reference bill numbers (keyed by DistinctionWrapping). It then batch-queries each request,
 * letting import plugins adjust filters and results, and stores the grouped hits in the shared
 * BaseDataContainer. A second walk over the rows matches each value against the container, writes
 * the id and marker keys into the JSON or logs a row error in ImportLog, and then applies template
 * default values. The fields curBillData and mainOrgValue hold the row being processed and are set
 * before the helpers that read them, so the two row walks must run in that order and one at a
 * time.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入数据校验器，校验用户导入的数据是否已经存在，包括基础数据，单据编号等。
 */
public final class ExistsValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(ExistsValidator.class);

    /**
     * Enabled languages, fetched once when the validator is built; handleDynamicDefValue evaluates
     * a multilingual default once per language in this list.
     */
    private final List<EnabledLang> enabledLang =
            ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();

    /**
     * Evaluates the "$dynamicFlag_" default value expressions through preExecuteExpr, with
     * ReportFunctionExecuteService as the function provider.
     */
    private FunctionSubPageService functionSubPageService = new FunctionSubPageService();

    /**
     * Bill whose rows are being walked, set in both row passes of validate. Error logging takes
     * its sheet name and start/end index from it, and setBaseDataF7Json records every matched base
     * data JSON on it per field.
     */
    private ImportBillData curBillData;

    /**
     * Main organization JSON of the current row, set just before iterateCheckBaseData. It is the
     * fallback use organization when a base data field's own organization property is empty in the
     * row.
     */
    private Object mainOrgValue;

    /**
     * Base entity ids for which BaseDataServiceHelper.checkBaseDataCtrl returned true, added when
     * addBaseDataWrap creates a new wrapping. In the check pass, only these entities get $useOrgId
     * and $isBaseDataCtrl, and only these get the controlled-permission filtering of multiple
     * matches.
     */
    private Set<String> baseDataCtrl = new HashSet<>();

    /**
     * Cache of entity name to property name to extra select fields, filled once per entity from
     * MethodUtil.getAllRefBdSelectedAtrr by addF7SelectFields.
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>(16);

    /**
     * Row indexes that failed format checks, passed to the new/update analysis in
     * handleDataOpType; starts empty until the setter supplies a set.
     */
    private Set<Integer> formatFailedRowIndex = new HashSet<>();

    /**
     * Keeps the caller's set itself, so rows the caller adds later are seen by handleDataOpType.
     */
    public void setFormatFailedRowIndex(Set<Integer> formatFailedRowIndex) {
        this.formatFailedRowIndex = formatFailedRowIndex;
    }

    @Override
    public void validate(final List<ImportBillData> billDataList, final ImportLog importLog) {
        // An empty list ends the call before anything is queried; the check is also needed because
        // the op type is read from element 0 below.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // The reference base data cache is turned off before any base data is loaded in this call;
        // it is not turned back on here.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        // Filled by addBaseDataWrap with one wrapping per "entity&baseEntity&field" key, so every
        // row that uses the same field shares one query.
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        // Reference bill numbers to look up, grouped per entity, bill entity and field by
        // iterateRefBillProp.
        Map<DistinctionWrapping, Set<String>> refBillNoMap = Maps.newHashMapWithExpectedSize(16);
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        // 获取数据动作类型,new/update
        String opType = billDataList.get(0).getOpType();

        // 获取数据动作类型：根据单据编号和唯一标识DynamicObject
        handleDataOpType(billDataList, importLog, baseDataContainer, opType);

        // 处理导入模板默认值
        JSONObject tplFieldDefValue = getDataValidateParams().getTplFieldDefValue();
        LOGGER.info("ExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);

        // 模板为删除类型，不做后期校验，直接返回数据
        if (getDataValidateParams().isDeleteTemplate()) {
            // A delete template stops after the new/update analysis: none of its rows get base
            // data resolution, default values or the organization check.
            return;
        }

        // Cleared for each bill so that a multi-class type picked in one bill never gives the base
        // entity for the next one; within a bill it is shared by the header and the entry rows.
        Map<String, String> mulClassTypeToBaseEntityId = Maps.newHashMapWithExpectedSize(16);
        billDataList.forEach(billData -> {
            this.curBillData = billData;
            mulClassTypeToBaseEntityId.clear();
            billData.getData().forEach((key, value) -> {
                // Each key of the bill data is an entity number. Its value is a JSONArray when the
                // entity has several rows and a single JSONObject otherwise.
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(key);
                if (value instanceof JSONArray) {// 多行数据处理
                    for (Object data : (JSONArray) value) {// 遍历赋值：字段id-对应值
                        // entryPropName starts as null, which marks header level;
                        // iterateBaseDataProp passes the entry name when it descends into an
                        // entry.
                        iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData,
                                (JSONObject) data, null, mulClassTypeToBaseEntityId, refBillNoMap);
                    }
                } else {// 单行数据处理
                    iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData,
                            (JSONObject) value, null, mulClassTypeToBaseEntityId, refBillNoMap);
                }
            });
        });

        // 通过baseDataWrappingMap查询主数据
        Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();

        // 组织字段优先查询，后续基础资料按使用组织过滤时依赖组织数据
        baseDataWrappingCollection.stream()
				.sorted((o1, o2) -> Boolean.compare(!(o1.getProp() instanceof OrgProp), !(o2.getProp() instanceof OrgProp)))
				.forEachOrdered(baseDataWrapping -> {
					// The sort puts organization wrappings first, since Boolean.compare(false,
					// true) is negative for the negated OrgProp test. setControlledBDPermTable for
					// a later wrapping looks up the already loaded organization objects by
					// use-organization value, so organizations must be queried before any base
					// data filtered by them. Each wrapping's permission table is built before its
					// own query.
					setControlledBDPermTable(baseDataContainer, baseDataWrapping);
            queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });
        //单据类型查询
        refBillNoMap.entrySet().forEach(entry -> {
            // Reference bills are handled in one query per DistinctionWrapping: a filter over the
            // collected bill numbers is built, plugins may rewrite it, then id and billno are
            // read.
            DistinctionWrapping distinctionWrapping = entry.getKey();
            // 1.1. 构建查询条件
            QFilter[] qFilters = ImportServiceHelper.getRefBillDefaultQFilter(distinctionWrapping, entry.getValue());

            // 1.2 QFilters 应用插件
            BeforeQueryRefBdEventArgs args =
                    new BeforeQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"),
                            importContext.getCustomParams());
            args.setEntityId(distinctionWrapping.getEntityId());
            args.setBaseDataName(distinctionWrapping.getBdType());
            args.setFieldId(distinctionWrapping.getFieldKey());
            args.setFilters(qFilters);
            args.setSelectFields(Sets.newHashSet("billno"));
            args.setBillDataList(billDataList);
            ImptPluginContext context = new ImptPluginContext();
            context.setImporttype(importContext.getTpl().getString("importtype"));
            args.setContext(context);
            args.setImportInvoke(true);
            // Plugins receive the filters and the full bill list through beforeQueryRefBd and may
            // replace args.getFilters(), which is what the query below uses.
            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                    "beforeQueryRefBd", args);

            // 2. 查询记录
            DataSet dataSet = new HRBaseServiceHelper(distinctionWrapping.getBdType()).queryDataSet(
                    "ExistsValidator_query_refbill", "id,billno", args.getFilters());

            // 3. 收集单据编号与id的映射
            ConcurrentHashMap<Object, Object> map = baseDataContainer.getBasedataIdMap()
                    .getOrDefault(distinctionWrapping.getBdType(), new ConcurrentHashMap<>());
            // The column order follows the select "id,billno": column 1 is the bill number and
            // column 0 the id. For example, row (1001, "B-01") stores "B-01" to 1001. A later row
            // with the same bill number replaces the earlier id.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // billno -> id
                map.put(row.get(1), row.get(0));
            }
            // Each DataSet is closed once it has been read.
            dataSet.close();
            // getOrDefault may have returned a fresh map, so the map is always put back under the
            // bill type; checkRefBillExists reads it from there by the bill entity id.
            baseDataContainer.getBasedataIdMap().put(distinctionWrapping.getBdType(), map);
        });

        // 4：储存查询出来的基础数据刷新入参数据中：且过滤错误单据信息
        billDataList.forEach(billData -> {
            // The second pass needs curBillData again, because error logs and setBaseDataF7Json
            // refer to the bill being checked.
            this.curBillData = billData;
            billData.getData().forEach((entity, jsonValue) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                if (jsonValue instanceof JSONArray) {
                    for (Object data : (JSONArray) jsonValue) {
                        // For each row the main organization is taken from that row before
                        // checking. Base data values are resolved before handleDefValue runs,
                        // because dynamic defaults read the resolved "id" and "$basedataentity"
                        // that setBaseDataF7Json writes. checkBaseDataCtrlOrg runs only after both
                        // passes.
                        mainOrgValue = ((JSONObject) data).get(entityType.getMainOrg());
                        iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) data,
                                baseDataContainer);
                        // 设置默认值：计算后设置
                        handleDefValue(tplFieldDefValue, entity, (JSONObject) data, entityType.getAllFields());
                    }
                } else {
                    // Single-row entity: same order as above, resolve first, then apply defaults.
                    mainOrgValue = ((JSONObject) jsonValue).get(entityType.getMainOrg());
                    iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) jsonValue,
                            baseDataContainer);
                    // 设置默认值：计算后设置
                    handleDefValue(tplFieldDefValue, entity, (JSONObject) jsonValue, entityType.getAllFields());
                }
            });
        });
        // 校验维护权限方案表的组织范围

        checkBaseDataCtrlOrg(billDataList, baseDataContainer, importContext, importLog);
    }

    /**
     * Runs one wrapping's lookup. The steps are: build filters, let the beforeQueryRefBd plugins
     * change filters and select fields, read matching ids through HIESUtil.smartQueryF7, record
     * ids that pass the data rule, load full objects by id, let AfterQueryRefBd plugins replace
     * them, and group them into the container by match key.
     */
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer, ImportContext importContext, BaseDataWrapping baseDataWrapping) {
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String fieldNum = baseDataWrapping.getProp().getName();
        // The timestamp suffix tells apart log lines from different runs for the same field.
        String logKey = "queryBaseDataByWrap_" + mainEntityNum + "&" + baseDataEntityNum + "&" + baseDataWrapping.getProp().getName() + "_" + System.currentTimeMillis();
        // f7ExtUniqueValFieldMap maps a field to its extra-unique field to row field mapping. When
        // the source map is not empty, computeIfAbsent also inserts an empty entry for this entity
        // into the shared source.
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(mainEntityNum, val -> Maps.newHashMapWithExpectedSize(0)); // 取实体的
        }
        // 1.1. 构建查询条件
        QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);
        // A null filter array means there is nothing to query, so nothing is stored in the
        // container for this wrapping.
        if (qFilters == null) {
            return;
        }
        // 1.2 QFilters 应用插件
        BeforeQueryRefBdEventArgs args =
                new BeforeQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"),
                        importContext.getCustomParams());
        args.setEntityId(mainEntityNum);
        args.setBaseDataName(baseDataEntityNum);
        args.setFieldId(fieldNum);
        args.setFilters(qFilters);
        args.setSelectFields(baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        ImptPluginContext context = new ImptPluginContext();
        context.setImporttype(importContext.getTpl().getString("importtype"));
        args.setContext(context);
        args.setImportInvoke(true);
        HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(), "beforeQueryRefBd",
                args);

        // The plugin's filters and select fields drive the id query. The object load below still
        // uses the wrapping's own select fields.
        qFilters = args.getFilters();
        //手动添加数据规则
        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        Set<String> selectFields = args.getSelectFields();
        LOGGER.info(logKey + "_BeforeQueryRefBdEvent_selectFields:{}", selectFields);
        MethodUtil.printQfilters(qFilters, logKey + "_BeforeQueryRefBdEvent_qFilters");
        long start = System.currentTimeMillis();
        // IQueryProp fields are queried in a separate mode of smartQueryF7, and only they get the
        // HR control query key as the custom key when grouping.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;

        DataSet resultDataSet = HIESUtil.smartQueryF7(baseDataEntityNum, selectFields, qFilters, isQueryProp, logKey);
        // The data rule is evaluated at most once per entity, base entity and field: only when the
        // container holds no permitted-id set for them yet. A copy of the result is filtered in
        // memory with the rule text, so resultDataSet itself is still unread for the id pass
        // below.
        if (bdRefPermQFilters != null && baseDataContainer.getDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum) == null) {
            MethodUtil.printQfilters(new QFilter[]{bdRefPermQFilters}, logKey + "_bdRefPermQFilters_");
            //查询数据规则
            long dataRuleStart = System.currentTimeMillis();
            DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
            Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
            while (dataSet.hasNext()) {
                // 记录有权限的id
                Row next = dataSet.next();
                // Ids that pass the data rule are collected as Long and stored in the container
                // for later lookups.
                hasPermId.add(next.getLong("id"));
            }
            dataSet.close();
            // The two stats record the same time, once overall and once per base entity.
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_dataRule", System.currentTimeMillis() - dataRuleStart, false);
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_dataRule_" + baseDataEntityNum, System.currentTimeMillis() - dataRuleStart, false);
            baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum, hasPermId);
            LOGGER.info("ExistsValidator.queryBaseDataByWrap.addDataRulePermBasedata,fieldNum:{},hasPermId:{}", fieldNum, hasPermId);
        }

        // 3. 收集查询结果id
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        // All ids returned by the main query are kept, whether or not they passed the data rule.
        while (resultDataSet.hasNext()) {
            Row next = resultDataSet.next();
            ids.add(next.get("id"));
        }
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_id", System.currentTimeMillis() - start, false);
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_id_" + baseDataEntityNum, System.currentTimeMillis() - start, false);
        LOGGER.info(logKey + "_resultDataSet_idsSize:{}", ids.size());
        // 4.2 批量加载基础资料数据到集合
        if (ids.size() > 0) {
            // The sub entity type is limited to the wrapping's select fields, so the loaded
            // objects carry only those properties: id, status, main name/number, any extra fields
            // and boid where added.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
            long loadStart = System.currentTimeMillis();
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load", System.currentTimeMillis() - loadStart, false);
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load_" + baseDataEntityNum, System.currentTimeMillis() - loadStart, false);
            LOGGER.info(logKey + "_BusinessDataReader_load_dynamicObjects_size:{}", dynamicObjects == null ? 0 : dynamicObjects.length);

            AfterQueryRefBdEventArgs afterQueryArgs = new AfterQueryRefBdEventArgs(
                    (String) importContext.getExtOption().get("extParam"), baseDataEntityNum,
                    dynamicObjects);
            afterQueryArgs.setImportInvoke(true);
            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                    "AfterQueryRefBd", afterQueryArgs);
            // AfterQueryRefBd plugins may replace or drop the loaded objects; a null array leaves
            // the container untouched.
            dynamicObjects = afterQueryArgs.getDatas();
            LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_dynamicObjects_size:{}", dynamicObjects == null ? 0 : dynamicObjects.length);
            if (dynamicObjects != null) {
                String baseDataFormat = baseDataWrapping.getBaseDataFormat();
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams()
                        .getImportStart().getImportContext().getEntityBdFieldMainPropName();
                // Both levels, entity and field, must exist in the main property name map; it
                // tells the key function which properties hold the number and the name.
                Map<String, Object> bdFieldMainPropName =
                        entityBdFieldMainPropName.get(mainEntityNum).get(fieldNum);
                String customKey = isQueryProp ? baseDataWrapping.getHRControlQueryKey("") : "";
                Map<String, Map<String, String>> finalF7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
                // Objects are grouped with the same getPutWhereKey logic and extra-unique fields
                // used on the row side, so a row's key finds exactly the objects it can match. Two
                // objects with the same key give a list of two, which the check pass treats as a
                // multiple match.
                Arrays.stream(dynamicObjects).
                        collect(Collectors.groupingBy(dy -> getPutWhereKey(dy, customKey, baseDataFormat, bdFieldMainPropName, getExtF7UniqueVal(mainEntityNum, fieldNum), finalF7ExtUniqueValFieldMap.get(fieldNum)))).forEach((key, value) -> {
                            // 4.2.1 按匹配键分组放入基础数据容器:（entityNumber, baseDataEntity, fieldId, key, baseDataDys）
                            baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
                            LOGGER.info(logKey + "_mainEntityNum:{},key:{},valueSize:{}", mainEntityNum, key, value.size());
                            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", value.size());
                        });
            }
        }
        // The main result set is closed after both the data-rule copy and the id pass are
        // finished.
        resultDataSet.close();
    }

    /**
     * For a base-data-controlled wrapping, builds the list of base data ids usable per
     * organization, which checkBaseDataExists uses to narrow multiple matches. A blank
     * use-organization value, when a use-org field exists, falls back to the organizations allowed
     * by the current user's data rule and is stored under the user id. Any other value is resolved
     * to an already loaded organization object and stored under that organization's id.
     */
    @ExcludeFromJacocoGeneratedReport
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        if (baseDataWrapping.isBaseDataCtrl()) {
                Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
                LOGGER.info("ExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgValueSet);

                // No collected use-organization values means there is nothing to build.
                if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
                    return;
                }
                long start = System.currentTimeMillis();
                useOrgValueSet.forEach(useOrgValue -> {
                    // Both conditions are needed: a blank value and a named use-organization
                    // field.
                    if ((useOrgValue == null || StringUtils.isBlank(String.valueOf(useOrgValue)))
                            && StringUtils.isNotBlank(baseDataWrapping.getUseOrgFieldKey())) {
                        // 无使用组织值时，按当前用户数据规则内的组织范围过滤
                        QFilter dataRuleForBdProp = DataValidateServiceHelper.getDataRuleForBdProp(baseDataWrapping.getEntityType().getName(), baseDataWrapping.getEntityType().getAppId(), baseDataWrapping.getUseOrgFieldKey(), "47150e89000000ac");
                        // A null data rule means no organization restriction. The return only ends
                        // this lambda call, so the next use-organization value is still processed.
                        if (dataRuleForBdProp == null) {
                            LOGGER.info("ExistsValidator_getControlledBDPerm()_has all perm");
                            return;
                        }
                        // The ids of the organizations allowed by the rule feed the base data
                        // filter below.
                        DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet("ExistsValidator.setControlledBDPermTable","id",new QFilter[]{dataRuleForBdProp});
                        List<Long> orgID = new LinkedList<>();
                        while (dataSet.hasNext()) {
                            orgID.add(dataSet.next().getLong(0));
                        }
                        dataSet.close();
                        QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), orgID, true);
                        DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});

                        List<Long> collect = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                        long currUserId = RequestContext.get().getCurrUserId();
                        // This list is stored under the current user id instead of an organization
                        // id.
                        baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
                        LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},currUserId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
                        // Ends this value only; the organization lookup below is for non-blank
                        // values.
                        return;
                    }
                    // 组织下
                    List<DynamicObject> useOrgDy = baseDataContainer.getBaseDataDy(
                            baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(),
                            baseDataWrapping.getUseOrgFieldKey(), useOrgValue);
                    // A missing organization is only logged; the size check below then skips it.
                    if (ObjectUtils.isEmpty(useOrgDy)) {
                        // 没有获取到对应的组织
                        LOGGER.info("ExistsValidator_setControlledBDPermTable()_getBaseDataDy(),mainEntityNum:{},baseDataEntityNum:{},fieldNum:{},key:{}",
                                baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(),
                                baseDataWrapping.getProp().getName(), useOrgValue);
                    }
                    // Only an unambiguous organization is used. Zero or several matches leave no
                    // permission list, so rows with that organization get no narrowing.
                    if (useOrgDy != null && useOrgDy.size() == 1) {
                        // Each organization's list is queried once per container, even when
                        // several values resolve to it.
                        if (baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), useOrgDy.get(0).getLong("id")) == null) {
                            long useOrgId = useOrgDy.get(0).getLong("id");

                            QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(
                                    baseDataWrapping.getBaseDataEntityNum(), useOrgId);
                            LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},baseDataQFilter:{}", baseDataWrapping.getBaseDataEntityNum(), baseDataQFilter);

                            DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id",
                                    new QFilter[]{baseDataQFilter});
                            List<Long> collect = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                            baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), useOrgId, collect);
                            LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},userOrgId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgId, collect);
                        }
                    }
                });
                getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load", System.currentTimeMillis() - start, false);
                getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load_" + baseDataWrapping.getBaseDataEntityNum(), System.currentTimeMillis() - start, false);
        }
    }

    /**
     * 处理新增单据，更新单据，已经存在数据；
     *
     * @param billDataList         单据集合
     * @param importLog            导入日志
     * @param baseDataContainer    基础数据容器
     * @param opType               当前单据校验后的数据最新状态：delete、update、new
     */
    private void handleDataOpType(List<ImportBillData> billDataList, final ImportLog importLog,
            BaseDataContainer baseDataContainer, String opType) {
        // Existing-record analysis. Any op type other than "new" looks up stored records through
        // ImportServiceHelper, sorting rows into unmatched (noAdapt) and already-repeated
        // (dbRepeat) sets. A "new" import instead sets bill status, generates rule numbers and
        // rejects entry ids that already exist.
        long start = System.currentTimeMillis();
        if (!"new".equals(opType)) {// 提前验证数据库有无重复，更新，重复两种类型
            Set<ImportBillData> noAdaptBilldatas = Sets.newHashSetWithExpectedSize(16);
            Set<ImportBillData> dbRepeatBilldatas = Sets.newHashSetWithExpectedSize(16);
            String entitytype = getDataValidateParams().getTpl().getString("entitytype");
            Map<String, Map<String, DynamicObject> > tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
            Map<Object, DynamicObject> existsDysMap;
            // The template's entity type "MESS" uses the compose analysis; any other value uses
            // the simple one. Both fill the same two sets.
            if ("MESS".equals(entitytype)) {
                existsDysMap = ImportServiceHelper.analysisComposeDataNewOrUpdate(billDataList, tplFieldConfig,
                        noAdaptBilldatas, dbRepeatBilldatas, getDataValidateParams(), formatFailedRowIndex);
            } else {
                existsDysMap = ImportServiceHelper.analysisSimpleDataNewOrUpdate(billDataList, tplFieldConfig,
                        noAdaptBilldatas, dbRepeatBilldatas, getDataValidateParams(), formatFailedRowIndex);
            }
            // The found records stay in the container; checkBaseDataCtrlOrg reads them back when
            // the import is not serial.
            baseDataContainer.addExistsEntityDyMap(existsDysMap);
            boolean deleteTemplate = getDataValidateParams().isDeleteTemplate();
            // Unmatched rows are logged only for update and delete. The error type is 18 under a
            // delete template and 8 otherwise, and the bill's start index is used as the row.
            if ("update".equals(opType) || "delete".equals(opType)) {
                int type = deleteTemplate ? 18 : 8;
                noAdaptBilldatas.forEach(
                        item -> DataValidateServiceHelper.writeRowErrorLog(type, importLog, item.getSheetName(),
                                item.getStartIndex(), item.getEndIndex(), item.getStartIndex()));
            }
            // Repeated rows are logged for every non-new op type, with type 19 or 9 depending on
            // the template.
            int type = deleteTemplate ? 19 : 9;
            dbRepeatBilldatas.forEach(
                    item -> DataValidateServiceHelper.writeRowErrorLog(type, importLog, item.getSheetName(),
                            item.getStartIndex(), item.getEndIndex(), item.getStartIndex()));
        } else {

            // New rows: bill status is settled first, then rule numbers are generated for all
            // entities before the entry id checks below.
            DataValidateServiceHelper.dealBillstatusJudge(billDataList, getDataValidateParams().getImportStart().getImportContext(), null);
            //所有实体都生成规则编码
            ImportServiceHelper.setRuleNumber(billDataList, getDataValidateParams().getEntityToNumberKey());
            // These maps are reused for each main entity group and cleared at the start of each
            // group, so ids from one entity never count as duplicates in another.
            Map<String, Set<Long>> entryToEntryId = Maps.newHashMapWithExpectedSize(16);
            Map<Long, Integer> entryIdToLine = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<ImportBillData>> sheetGroupDataList =
                    billDataList.stream().collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
            sheetGroupDataList.forEach((entityId, sheetDataList) -> {
                entryToEntryId.clear();
                entryIdToLine.clear();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                // Only EntryType entities are checked for imported entry ids.
                List<String> entryList = mainEntityType.getAllEntities().entrySet().stream()
                        .filter(entry -> entry.getValue() instanceof EntryType).map(Map.Entry::getKey)
                        .collect(Collectors.toList());// 如果场景是新增，检查是否存在entryId，存在则无效
                sheetDataList.forEach(importBillData -> {
                    // 检查是否存在entryId，存在则写入importLog缓存
                    ImportServiceHelper.checkEntryIdExistsOfNew(mainEntityType, entityId, entryList, importBillData,
                            entryToEntryId, entryIdToLine, importLog);
                });
                // After all bills of the group are scanned, tipEntryIdExists reports the collected
                // entry id hits.
                ImportServiceHelper.tipEntryIdExists(getDataValidateParams().getImportStart(), sheetDataList,
                        mainEntityType, entryToEntryId, entryIdToLine);
            });

        }
        // The time of the whole new/update step is recorded under one stat name.
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDataOpType", System.currentTimeMillis() - start, false);
    }

    /**
     * 遍历获取需要储存的基础数据所需查询数据，查询完后需要将查询出的数据替换进原数据中
     *
     * @param baseDataWrappingMap  查询参数对象
     * @param entityType           实体动态类
     * @param properties           实体动态对象属性
     * @param billData             单据实体
     * @param dataJson             数据实体
     * @param entryPropName        分录ID
     * @param mulClassTypeToBaseEntityId 多类型值临时存储变量
     * @param refBillNoMap         需要查询的引用单据编号
     */
    private void iterateBaseDataProp(Map<String, BaseDataWrapping> baseDataWrappingMap, MainEntityType entityType,
            DataEntityPropertyCollection properties, ImportBillData billData, JSONObject dataJson, String entryPropName,
            Map<String, String> mulClassTypeToBaseEntityId, Map<DistinctionWrapping, Set<String>> refBillNoMap) {
        // 1.迭代属性
        for (IDataEntityProperty property : properties) {
            // 2.过滤空值
            String propName = property.getName();
            // A missing or null value produces no lookup for that property.
            if (dataJson.get(propName) == null){
                continue;
            }
            // 基础资料类型
            if (property instanceof BasedataProp) {
                // A single base data value adds one lookup request.
                addBaseDataWrap(baseDataWrappingMap, billData, dataJson, dataJson.getJSONObject(propName), entityType,
                        property, entryPropName, mulClassTypeToBaseEntityId);
            } else if (property instanceof MulBasedataProp) {     // 多选基础资料类型
                // Each element of a multi-select base data array adds its own request.
                dataJson.getJSONArray(propName).forEach(dataTemp -> addBaseDataWrap(baseDataWrappingMap, billData,
                                dataJson, (JSONObject) dataTemp, entityType, property, entryPropName, mulClassTypeToBaseEntityId));
            } else if (property instanceof EntryProp) {           // 多行数据处理：分录字段
                // Entry rows recurse with the entry's own properties, and the entry name is passed
                // as entryPropName so requests and type handling know the row is not at header
                // level.
                dataJson.getJSONArray(propName).forEach(entryData -> iterateBaseDataProp(baseDataWrappingMap, entityType,
                        ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), billData,
                        (JSONObject) entryData, propName, mulClassTypeToBaseEntityId, refBillNoMap));
            } else if (property instanceof ItemClassTypeProp) {
                // 多分类类型
                if (StringUtils.isBlank(entryPropName)) {
                    // A multi-class type chosen at header level is matched by its localized combo
                    // name, and the item's value (the base entity id) is saved under the type
                    // property name. handleMulClassBD uses it when a multi-class field has no type
                    // text in its own row. A later header row overwrites the saved value.
                    List<ValueMapItem> comboItems = ((ItemClassTypeProp) property).getComboItems();
                    Optional<ValueMapItem> optional = comboItems.stream()
                            .filter(comboItem -> comboItem.getName().getLocaleValue()
                                    .equals(String.valueOf(dataJson.get(propName)))).findFirst();
                    optional.ifPresent(valueMapItem -> {
                        // 只需要最后一个值即可
                        mulClassTypeToBaseEntityId.put(propName, valueMapItem.getValue());
                    });
                }
            }else if (property instanceof RefBillProp) {     // 引用单据类型
                // Reference bill values only collect bill numbers here; the query runs once per
                // key in validate.
                iterateRefBillProp(entityType.getName(), (RefBillProp)property, dataJson, refBillNoMap, getDataValidateParams().getBaseDataContainer());
            }
        }
    }

    /**
     *引用单据类型
     * @param entityTypeName       主类型名称
     * @param property             查询基础资料字段
     * @param dataJson             单据数据
     * @param refBillNoMap         所有需要查询的单据集合，一种单据对应多个单据编码
     * @param baseDataContainer    基础数据容器集合
     */
    private void iterateRefBillProp(String entityTypeName, RefBillProp property, JSONObject dataJson,
            Map<DistinctionWrapping, Set<String>> refBillNoMap, BaseDataContainer baseDataContainer) {
        // Reads the billno from the value JSON and adds it to the set for this entity, bill entity
        // and field, so each number is queried once. Whether two keys share a set depends on
        // DistinctionWrapping equality.
        String billEntityId = property.getBillEntityId();
        String propName = property.getName();
        JSONObject valueJson = dataJson.getJSONObject(propName);
        String billNo = valueJson.getString("billno");
        DistinctionWrapping key = new DistinctionWrapping(entityTypeName, billEntityId, propName);
        key.setProperty(property);
        Set<String> set = refBillNoMap.get(key);
        // The first bill number for a key creates its set.
        if (set == null) {//单据之前未加载过，加入待查询集合
            refBillNoMap.put(key, Sets.newHashSet(billNo));
        } else {
            // A number already in the set is not added twice, so repeated numbers cost no extra
            // query rows.
            if (set.add(billNo)) {//单号没有加过，相同单号只需取一次
                refBillNoMap.put(key, set);
            } else {
                //已加过的单号，再检查容器中是否存在
                if (baseDataContainer.getRefBillIdMap().get(entityTypeName) != null
                    && !baseDataContainer.getRefBillIdMap().get(entityTypeName).containsKey(billNo)) {
                    set.add(billNo);
                    refBillNoMap.put(key, set);
                }

            }
        }
    }

    /**
     * 从效验后储存的基础资料中拿出对应的值key：当前的基础资料字段动态对象编码，fieldName
     *
     * @param importLog         导入日志
     * @param properties        当前实体的属性
     * @param entityNumber      当前实体的编码
     * @param data              当前主数据行
     * @param baseDataContainer 基础数据容器
     */
    private void iterateCheckBaseData(final ImportLog importLog, DataEntityPropertyCollection properties,
            String entityNumber, JSONObject data, BaseDataContainer baseDataContainer) {
        // 迭代在前，保证下面BasedataProp和MulBasedataProp输入内容判断时，组织内容是存在的
        for (IDataEntityProperty property : properties) {
            // Resolving an organization writes its id into the row JSON. setBaseDataF7Json later
            // reads that id through getOrgProp or mainOrgValue to set $useOrgId for the other
            // fields.
            if (property instanceof OrgProp) {
                checkBaseData(importLog, entityNumber, data, baseDataContainer, property);
            }
        }

        for (IDataEntityProperty prop : properties) {
            // Organizations were handled in the first loop and are skipped here, so each property
            // is checked once.
            if (prop instanceof OrgProp) {
                continue;
            }
            checkBaseData(importLog, entityNumber, data, baseDataContainer, prop);
        }
    }

    /**
     * Dispatches one property of a row by type. TreeEntryProp is tested before the plain EntryProp
     * branch, so a tree entry gets the entry recursion plus the parent id check. All branches
     * except the tree one require a non-null value.
     */
    private void checkBaseData(final ImportLog importLog, String entityNumber, JSONObject data,
            BaseDataContainer baseDataContainer, IDataEntityProperty property) {
        Object propValue = data.get(property.getName());
        if (property instanceof BasedataProp && propValue != null) {
            JSONObject baseDataJson = data.getJSONObject(property.getName());
            checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, entityNumber, data, baseDataJson);
        } else if (property instanceof MulBasedataProp && propValue != null) {
            data.getJSONArray(property.getName()).forEach(dataTemp -> checkBaseDataExists(importLog, baseDataContainer,
                    (MulBasedataProp) property, entityNumber, data, (JSONObject) dataTemp));
        } else if (property instanceof AdminDivisionProp && propValue != null) {
            handleAdminDivision(importLog, entityNumber, data, property, propValue);
        }

        else if(property instanceof RefBillProp && propValue != null){
            checkRefBillExists(importLog, entityNumber, data, baseDataContainer, property);
        }
        // 树形列表id和pid校验
        else if (property instanceof TreeEntryProp) {
            // Tree entries: each row is checked like an entry row. Non-zero "<prop>_id" values are
            // collected, and non-zero "<prop>_pid" values are keyed by their Excel row. Every
            // parent id must be among the ids imported in this tree.
            String propName = property.getName();
            // 树形列表分录数据
            JSONArray dataJSONArray = data.getJSONArray(propName);
            if (dataJSONArray == null) {
                return;
            }
            // 导入数据所有id
            Set<Long> entryIds = Sets.newHashSet();
            // 行号与非0的父级id
            Map<Integer, Long> entryPids = Maps.newHashMap();
            dataJSONArray.forEach(entryData -> {
                iterateCheckBaseData(importLog,
                        ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), entityNumber,
                        (JSONObject) entryData, baseDataContainer);
                // An id of null or 0 is not a usable parent, so it is not collected.
                Long id = ((JSONObject) entryData).getLong(propName + "_id");
                if (id != null && id != 0L) {
                    entryIds.add(id);
                }
                Long pid = ((JSONObject) entryData).getLong(propName + "_pid");
                if (pid != null && pid != 0L) {
                    // Keyed by $excelIndex. For example, rows 3 (id 1, pid 0), 4 (id 2, pid 1) and
                    // 5 (id 3, pid 9) give pids {4: 1, 5: 9}, and only row 5 is flagged.
                    entryPids.put(((JSONObject) entryData).getInteger("$excelIndex"), pid);
                }
            });
            // 父级id不在entryIds中
            entryPids.forEach((key, value) -> {
                if (!entryIds.contains(value)) {
                    // Error 29 points at the pid cell of the offending row.
                    String cellIndex = getCellIndex(propName + "_pid", entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(29,
                                                               importLog, curBillData.getSheetName(),
                                                               curBillData.getStartIndex(),
                                                               curBillData.getEndIndex(), key,
                                                               cellIndex);
                }
            });
        }else if (property instanceof EntryProp && propValue != null) {// 多行数据处理
            // Plain entries recurse into each row with the entry's properties.
            data.getJSONArray(property.getName()).forEach(entryData -> iterateCheckBaseData(importLog,
                    ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), entityNumber,
                    (JSONObject) entryData, baseDataContainer));
        }
    }

    /**
     * 检查单据专有属性是否存在
     * @param importLog importLog
     * @param entityNumber entityNumber
     * @param baseDataContainer baseDataContainer
     * @param property property
     */
    private void checkRefBillExists(ImportLog importLog, String entityNumber, JSONObject data,
                                    BaseDataContainer baseDataContainer, IDataEntityProperty property) {
        // Looks the bill number up in the billno to id map that validate stored under the bill
        // type. A hit writes $refbillentity and the id into the value JSON; a miss logs error 5
        // with the bill number at the field's cell.
        JSONObject baseDataJson = data.getJSONObject(property.getName());
        String billno = baseDataJson.getString("billno");
        ConcurrentHashMap<Object, Object> map = baseDataContainer.getBasedataIdMap().get(((RefBillProp)property).getBillEntityId());
        if (map != null && map.get(billno) != null) {
            baseDataJson.put("$refbillentity", ((RefBillProp)property).getBillEntityId());
            baseDataJson.put("id", map.get(billno));
        } else {
            // 错误行
            int rowIndex = data.getIntValue("$excelIndex");
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(5,
                    importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(),
                    curBillData.getEndIndex(),
                    rowIndex,
                    cellIndex, getCellName(cellIndex, entityNumber),
                    billno);
        }

    }

    /**
     * 处理行政区划的相关的数据，自己去bd_admindivision表中查询
     *
     * @param importLog 导入日志
     * @param entityNumber 主实体ID
     * @param data 导入的行数据
     * @param property 属性
     * @param propValue 用户输入行政区域相关内容
     */
    private void handleAdminDivision(ImportLog importLog, String entityNumber, JSONObject data,
            IDataEntityProperty property, Object propValue) {
        // Maps each administrative division's full name to its id. The container's map is used
        // when it has entries; otherwise bd_admindivision is queried with the default filters and
        // a local map is built.
        Map<String, Long> adminDivisionMap =
                getDataValidateParams().getBaseDataContainer().getAdminDivisionMap();
        if (adminDivisionMap.size() == 0) {// 缓存中没有行政区划数据，则查询
            // 构建查询条件
            List<QFilter> qFilters = ImportServiceHelper.getDefaultQFilter(
                    entityNumber, property, "bd_admindivision",
                    getDataValidateParams().isAllowDisableData());
            // 执行语句
            DynamicObjectCollection collection = new HRBaseServiceHelper("bd_admindivision")
                    .queryOriginalCollection("id,fullname,country.name", qFilters.toArray(new QFilter[0]));// 联查国家名
            // 拼装国家/省级上级行政组织_下级行政组织
            adminDivisionMap = collection.stream().collect(Collectors.toMap(dy -> dy.getString(2)
                            + "/" + dy.getString(1).replace("_", "/"), // key，为行政区划全称
                    dy -> dy.getLong(0), // value，为主键id
                    (first, duplicate) -> first));
        }
        // A name match rewrites the cell as "name##id", for example "C/A/B##100".
        if (adminDivisionMap.get(propValue) != null) {
            data.put(property.getName(), propValue + "##" + adminDivisionMap.get(propValue));
        } else if (Pattern.compile("^[1-9]\\d*$").matcher(String.valueOf(propValue)).matches()
                && adminDivisionMap.containsValue(Long.valueOf(String.valueOf(propValue)))) {
            // A positive integer that is already a known division id is accepted unchanged.
            return;// 输入为id
        } else {
            // Any other text logs error 5 with the entered value.
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(5,
                    importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(),
                    curBillData.getEndIndex(),
                    data.getIntValue("$excelIndex"),
                    cellIndex, getCellName(cellIndex, entityNumber),
                    propValue);
        }
    }

    /**
     * Resolves one base data value in a row. A value that already carries a loaded id is written
     * back at once. Otherwise its match key selects candidates from the container, and
     * AfterF7Matched plugins may settle zero or several candidates. Exactly one candidate is
     * written into the JSON. Zero logs error 5, or error 30 for a multi-class field with no type.
     * Several are first narrowed by permitted business units (main organization field) and then by
     * the controlled-permission table, and error 6 is logged only if no single candidate remains.
     * Errors are logged only when the validator is enabled and the template is not a delete
     * template.
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataExists(final ImportLog importLog, BaseDataContainer baseDataContainer, IBasedataField property, String entityNumber, JSONObject baseDataParentJson, JSONObject baseDataJson) {
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(entityNumber, val -> Maps.newHashMapWithExpectedSize(0)); // 取实体的
        }
        // 获取基础数据导入格式
        Map<String, Map<String, DynamicObject>> tplFieldConfig = importContext.getTplFieldConfig();
        DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(property.getName());
        String baseDataFormat = fieldDy.getString("imptattr");
        // A blank import attribute means matching by number, the same default addBaseDataWrap
        // applies when building the query.
        if (StringUtils.isBlank(baseDataFormat)) {
            baseDataFormat = "number";
        }
        // 根据fieldId：field+index,key获取相应基础资料缓存
        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName =
                getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName =
                entityBdFieldMainPropName.get(entityNumber).get(property.getName());
        // 获取基础数据字段id
        String baseDataEntityId = baseDataJson.getString("$basedataentity");
        // 获取当前数据行索引
        int rowIndex = baseDataParentJson.getIntValue("$excelIndex");
        // fieldKey names the Excel column for this field and format. It is used to locate the
        // error cell, and its first level selects the extra-unique settings.
        String fieldKey = DataValidateServiceHelper.getFieldKey(property.getName(), baseDataFormat, bdFieldMainPropName);
        Object id = baseDataJson.get("id");
        // A value that already carries an id, such as a template default, is read back by id;
        // an id not loaded is matched by key like any other value.
        DynamicObject baseDataDysOfId = ObjectUtils.isEmpty(id) ? null
                : baseDataContainer.getBasedataIdMap(entityNumber, baseDataEntityId, property.getName(), id);
        if (baseDataDysOfId != null) {
            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDysOfId,
                    rowIndex, fieldKey);
            return;
        }

        // The key is built like the grouping key in queryBaseDataByWrap, including the row's
        // extra-unique values, so it finds exactly the objects grouped under the same values.
        Object putWhereKey = getPutWhereKey(baseDataJson, baseDataFormat, bdFieldMainPropName,
                baseDataParentJson, getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(fieldKey)),
                f7ExtUniqueValFieldMap.get(MethodUtil.getLevelOneKey(fieldKey)));

        // Without a key, the value is left unresolved and no row error is written.
        if (putWhereKey == null) {
            LOGGER.info("ExistsValidator.checkBaseDataExists.putWhereKey_valueJson:{},bdFieldMainPropName:{}", baseDataJson, bdFieldMainPropName);
            return;
        }

        // 获取baseDataDys,有无重复数据
        List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(entityNumber, baseDataEntityId,
                property.getName(), putWhereKey);

        // Plugins see the key, the current candidates and the whole key-to-objects map for the
        // field, and the list they set replaces the candidates.
        if (ObjectUtils.isEmpty(baseDataDys) || baseDataDys.size() > 1) {
            // 由插件设置baseDataDy，获取精准数据
            AfterF7MatchedEventArgs args = new AfterF7MatchedEventArgs(importContext);
            args.setFieldId(property.getName());
            args.setCurrentF7Key(putWhereKey);
            args.setBaseDataDys(baseDataDys);
            long start = System.currentTimeMillis();
            args.setF7QueryDataMap(baseDataContainer.getBaseDataDyMap(entityNumber, baseDataEntityId,
                    property.getName()));
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("getBaseDataDyMap_" + entityNumber, System.currentTimeMillis() - start, false);

            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                    "AfterF7Matched", args);

            baseDataDys = args.getBaseDataDys();
        }

        // 基础数据查不到有数据，返回提示
        if (ObjectUtils.isEmpty(baseDataDys)) {
            // Nothing matched after the plugins ran.
            LOGGER.info("ExistsValidator.checkBaseDataExists_baseDataDys_is_null,entityNumber:{},baseDataEntityId:{},fieldId:{},putWhereKey:{}",
                    entityNumber, baseDataEntityId, property.getName(), putWhereKey);
            // 校验器启用时才提示
            if (isEnable()) {
                // Delete templates return silently here.
                if (getDataValidateParams().isDeleteTemplate()) {
                    return;// 删除操作，无需做后面基础数据动态验证，直接返回
                }
                // A multi-class field with no resolvable type has a blank base entity id, so error
                // 30 marks the type column instead of the value column.
                if (property instanceof ItemClassProp && StringUtils.isBlank(baseDataEntityId)){
                    String cellIndex = getCellIndex(((ItemClassProp) property).getTypePropName(), entityNumber);
                    // 多类型为空时，提示信息标红部分显示为多类型所在单元格名
                    DataValidateServiceHelper.writeRowErrorLog(30,
                            importLog, curBillData.getSheetName(),
                            curBillData.getStartIndex(),
                            curBillData.getEndIndex(),
                            rowIndex,
                            cellIndex, getCellName(cellIndex, entityNumber));
                }else {
                    String cellIndex = getCellIndex(fieldKey, entityNumber);
                    // Error 5 carries the match key the user's value produced.
                    DataValidateServiceHelper.writeRowErrorLog(5,
                            importLog, curBillData.getSheetName(),
                            curBillData.getStartIndex(),
                            curBillData.getEndIndex(),
                            rowIndex,
                            cellIndex, getCellName(cellIndex, entityNumber),
                            putWhereKey);
                }
            }
        } else if (baseDataDys.size() > 1) {
            // 校验器启用时才提示
            if (isEnable()) {
                if (getDataValidateParams().isDeleteTemplate()) {
                    return;// 删除操作，无需做后面基础数据动态验证，直接返回
                }
                // Several candidates remain; the main organization field can first be narrowed by
                // the business units the user may use.
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                // 主组织字段：按有权限的业务单元筛选
                if (property.getName().equals(entityType.getMainOrg())) {
                    // getPermMainBU supplies the permitted unit ids; a first element of -2 skips
                    // this filter.
                    List<Long> permMainBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
                    if (permMainBU.get(0) != -2L) {
                        // 有业务单元，过滤提示正常
                        List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                        List<Object> errCollect = new ArrayList<>(baseDataDys.size());
                        baseDataDys.forEach(dy -> {
                            if (permMainBU.contains(dy.getLong("id"))) {
                                collect.add(dy);
                            } else {
                                errCollect.add(dy.get("id"));
                            }
                        });
                        // Exactly one permitted candidate is accepted. The matches stored under
                        // the same key, less the unpermitted candidates, are then logged; each
                        // later row with that key filters the stored matches again.
                        if (collect.size() == 1) {
                            // The single permitted candidate is written, and the unpermitted ids
                            // are then dropped by removeErrDy.
                            Object bdId = collect.get(0).get("id");
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),entityNumber:{},baseDataEntityId:{},collect:{}",
                                    entityNumber, baseDataEntityId, bdId);
                            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId,
                                    collect.get(0), rowIndex, fieldKey);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),errCollect:{},baseDataParentJson:{}", errCollect, baseDataParentJson);
                            List<DynamicObject> collectOfDy =
                                    removeErrDy(baseDataContainer, entityNumber, baseDataEntityId,
                                            property.getName(), errCollect, putWhereKey);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                            return;
                        }
                    }
                }
                // 维护权限方案表是否筛选到单一值
                if (baseDataCtrl.contains(baseDataEntityId)) {
                    // The use organization comes from the field's organization property in the
                    // row, or else from the row's main organization; without either the id is
                    // null.
                    Object useOrg = baseDataParentJson.get(property.getOrgProp());
                    Long useOrgId;
                    if (useOrg == null) {
                        useOrgId = mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id");
                    } else {
                        useOrgId = (((JSONObject) useOrg).getLong("id"));
                    }
                    // The list was built by setControlledBDPermTable for this base entity and
                    // organization; when it is missing or empty, no narrowing is done.
                    List<Long> controlledBDPermTable =
                            baseDataContainer.getControlledBDPermTable(baseDataEntityId, useOrgId);
                    if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                        // 进行过滤
                        List<Object> errCollect = new ArrayList<>(baseDataDys.size());
                        List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                        baseDataDys.forEach(dy -> {
                            if (controlledBDPermTable.contains(dy.getLong("id"))) {
                                collect.add(dy);
                            } else {
                                errCollect.add(dy.getLong("id"));
                            }
                        });
                        // Only one remaining candidate is accepted. Otherwise the code falls
                        // through to the multiple-match error.
                        if (collect.size() == 1) {
                            Object bdId = collect.get(0).getLong("id");
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),entityNumber:{},baseDataEntityId:{},collect:{}",
                                    entityNumber, baseDataEntityId, bdId);
                            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId,
                                    collect.get(0), rowIndex, fieldKey);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),errCollect:{},baseDataParentJson:{}", errCollect, baseDataParentJson);
                            List<DynamicObject> collectOfDy =
                                    removeErrDy(baseDataContainer, entityNumber, baseDataEntityId,
                                            property.getName(), errCollect, putWhereKey);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                            return;
                        }
                    }
                }
                // 基础数据查出多条数据，返回提示
                String cellIndex = getCellIndex(fieldKey, entityNumber);
                // Error 6 is logged when neither narrowing leaves a single candidate.
                DataValidateServiceHelper.writeRowErrorLog(6,
                        importLog, curBillData.getSheetName(),
                        curBillData.getStartIndex(),
                        curBillData.getEndIndex(),
                        rowIndex,
                        cellIndex, getCellName(cellIndex, entityNumber),
                        putWhereKey);
            }
        } else {
            // Exactly one candidate: it is written without any permission filtering.
            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDys.get(0), rowIndex, fieldKey);
        }
    }

    /**
     * Drops rejected candidates. It filters the list that getBaseDataDy returns for this key,
     * removes the rejected ids from the container's id map for the base entity, and returns the
     * remaining list for logging.
     */
    @ExcludeFromJacocoGeneratedReport
    private List<DynamicObject> removeErrDy(BaseDataContainer baseDataContainer, String entityNumber, String baseDataEntityId,
                                            String fieldId, List<Object> errCollect, Object putWhereKey) {
        List<DynamicObject> collectOfDy =
                baseDataContainer.getBaseDataDy(entityNumber, baseDataEntityId, fieldId, putWhereKey);
        List<DynamicObject> errCollectOfDy =
                collectOfDy.stream().filter(dy -> errCollect.contains(dy.getLong("id")))
                        .collect(Collectors.toList());
        collectOfDy.removeAll(errCollectOfDy);
        // A missing id map for the base entity is skipped.
        errCollect.forEach(id -> {
            ConcurrentHashMap<Object, Object> map = baseDataContainer
                    .getBasedataIdMap().get(baseDataEntityId);
            if (map != null) {
                map.remove(id);
            }
        });
        return collectOfDy;
    }

    @ExcludeFromJacocoGeneratedReport
    private void setBaseDataF7Json(IBasedataField property, String entityNumber, JSONObject baseDataParentJson,
                                   JSONObject baseDataJson, String baseDataEntityId, DynamicObject baseDataDy, int rowIndex,
                                   String fieldKey) {
        // 已带id的为默认值
        Object id = baseDataJson.get("id");
        if (ObjectUtils.isNotEmpty(id)) {
            // 默认值标识
            baseDataJson.put("$isDefaultValue", "1");
            baseDataJson.put("$fieldNameOfDefaultValue", property.getDisplayName().getLocaleValue());
        }
        // These $ keys record where the value came from: base entity, owning entity, row and
        // column key.
        baseDataJson.put("$basedataentity", baseDataEntityId);
        baseDataJson.put("$basedataBelongEntity", entityNumber);
        baseDataJson.put("id", baseDataDy.get("id"));
        // 【历史对象】处理F7对象历史值拼boid
        if (ImportServiceHelper.hasHis(baseDataEntityId)) {
            baseDataJson.put("boid", baseDataDy.get("boid"));
        }
        baseDataJson.put("$excelIndex", rowIndex);
        baseDataJson.put("$basedataFieldKey", fieldKey);
        // 存储使用组织信息
        if (baseDataCtrl.contains(baseDataEntityId)) {
            Object useOrg = baseDataParentJson.get(property.getOrgProp());
            if (useOrg == null) {
                if (mainOrgValue == null || StringUtils.isNotBlank(property.getOrgProp())) {
                    baseDataJson.put("$useOrgId", 0L);
                } else {
                    baseDataJson.put("$useOrgId", ((JSONObject) mainOrgValue).getLong("id") == null ? 0L :(((JSONObject) mainOrgValue).getLong("id")));
                }
            } else {
                baseDataJson.put("$useOrgId", ((JSONObject) useOrg).getLong("id"));
            }
            baseDataJson.put("$isBaseDataCtrl", "1");
        }
        // 补充数据规则表达式中引用的基础资料属性
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityNumber,
                DataValidateServiceHelper.getPermissionStatus(curBillData.getOpType()));
        if (bosExpression != null) {
            Set<String> vars = bosExpression.getVars();
            vars.stream().filter(key -> key.contains(property.getName() + ".") && !baseDataJson.containsKey(key.substring(key.indexOf('.') + 1))).forEach(key -> {
                String[] split = key.split("\\.", 2);
                if (property.getName().equals(split[0])) {
                    String tempKey = split[1];
                    baseDataJson.put(tempKey, baseDataDy.get(tempKey));
                }

            });
        }
        // 记录当前单据该字段的基础资料数据，相同id只保留一份
        Object curBaseDataJson = curBillData.getBaseDataJson(property.getName());
        if (curBaseDataJson != null) {
            if (curBaseDataJson instanceof JSONObject) {
                JSONArray tempArray = new JSONArray();
                tempArray.add(curBaseDataJson);
                tempArray.add(baseDataJson);
                curBillData.setBaseDataJson(property.getName(), tempArray);
            } else if (curBaseDataJson instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) curBaseDataJson;
                if (jsonArray.stream().noneMatch(jsonOb -> ((JSONObject) jsonOb).getLong("id").longValue() == baseDataJson.getLong("id").longValue())) {
                    jsonArray.add(baseDataJson);
                }
                curBillData.setBaseDataJson(property.getName(), curBaseDataJson);
            }
        } else {
            curBillData.setBaseDataJson(property.getName(), baseDataJson);
        }
    }

    /**
     * 添加基础数据查询参数
     *
     * @param baseDataWrappingMap    所有基础资料属性参数
     * @param billData               单据信息
     * @param rowJson              当前数据行
     * @param valueJsonTemp          导入基础资料数据
     * @param entityType             当前数据实体
     * @param property               当前处理基础资料属性
     * @param entryPropName          分录值
     * @param mulClassTypeToBaseEntityId 多类型存储值
     */
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, ImportBillData billData,
                                 JSONObject rowJson, JSONObject valueJsonTemp, MainEntityType entityType, IDataEntityProperty property, String entryPropName, Map<String, String> mulClassTypeToBaseEntityId) {
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(entityType.getName(), val -> Maps.newHashMapWithExpectedSize(0)); // 取实体的
        }
        // The clone keeps the row JSON intact when the name is removed and extra-unique values are
        // added.
        JSONObject valueJson = valueJsonTemp.clone();
        // 获取基础数据导入格式
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        DynamicObject fieldDy = tplFieldConfig.get(entityType.getName()).get(property.getName());
        // A missing field config or a blank import attribute falls back to number format.
        String baseDataFormat = (fieldDy == null || StringUtils.isBlank(fieldDy.getString("imptattr"))) ? "number" : fieldDy.getString("imptattr");

        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams()
                .getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityType.getName()).get(property.getName());
        // With number and name held in different properties, for example {number: "A01", name:
        // "Alpha"} in number format becomes {number: "A01"}. When both properties are the same,
        // nothing is removed.
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat) &&
            !bdFieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
            // 使用编码格式时
            valueJson.remove(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }
        // A value that had only a name under number format is empty now and produces no query.
        // Because this return comes before $basedataentity is set, that marker is not written.
        if (valueJson.isEmpty()){
            LOGGER.info("ExistsValidator.addBaseDataWrap_svalueJson:{},bdFieldMainPropName:{}", valueJsonTemp, bdFieldMainPropName);
            return;
        }

        // 获取基础资料、多类型基础数据标识
        String baseEntityId = handleMulClassBD(rowJson, entityType, property, entryPropName, mulClassTypeToBaseEntityId);
        // Written even when blank, so checkBaseDataExists sees a blank base entity for an
        // unresolved multi-class type.
        valueJsonTemp.put("$basedataentity", baseEntityId);

        // No base entity means there is nothing to query.
        if (StringUtils.isBlank(baseEntityId)) {
            return;
        }

        /*
         * 构造基础资料写入数据baseDataParams数据并添加到baseDataWrapping
         *  key = 实体&基础资料&字段
         */
        String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        // 处理多值基础字段
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
        // The extra-unique fields of this field are copied from the row into the condition, so two
        // rows with the same number but different extra values give separate keys.
        String[] extF7UniqueVal = getExtF7UniqueVal(entityType.getName(), property.getName());
        JSONObject valueJsonClone = addExtF7UniqueVal(valueJson, rowJson, extF7UniqueVal, f7ExtUniqueValFieldMap.get(property.getName()));
        // Existing wrapping: the key maps to its condition, and an identical key simply replaces
        // the same condition.
        if (baseDataWrapping != null) {// 若己存在，则添加参数到之前的查询集合中：数据查询的条件参数
            baseDataWrapping.getWhereMap().put(getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName, rowJson, extF7UniqueVal,
                    f7ExtUniqueValFieldMap.get(property.getName())), valueJsonClone);
            addSourceCondition(billData, valueJsonClone, baseDataWrapping);// 添加查询值
            // 获得使用的组织，用于设置缓存对象
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            // 组织字段
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            // When the field names no organization property, the main organization is used as the
            // use organization.
            if (useOrgJson == null && StringUtils.isBlank(useOrgFieldKey)) {// 找不到使用组织，则设为主组织
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            }
            // Adds the row's use-organization key to the set that setControlledBDPermTable walks.
            baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormat, bdFieldMainPropName, rowJson, extF7UniqueVal,
                    f7ExtUniqueValFieldMap.get(property.getName())));
            // 记录分录标识
            baseDataWrapping.setEntryPropName(entryPropName);
        } else {// 未查询出，创建新对象，用于查询
            // First value for this key: a new wrapping is built, unless the value yields no key.
            Object putWhereKey = getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName, rowJson, extF7UniqueVal,
                    f7ExtUniqueValFieldMap.get(property.getName()));
            if (putWhereKey == null){
                LOGGER.info("ExistsValidator.putWhereKey_valueJson:{},bdFieldMainPropName:{}", valueJson, bdFieldMainPropName);
                return;
            }
            // The select fields cover id, status and names or the HR person properties, plus
            // configured extra fields, extra-unique fields and boid for history entities.
            Set<String> defaultF7SelectFields = getF7SelectFields(entityType, property);
            addF7ExtUniqueField(defaultF7SelectFields, entityType.getName(), property.getName());
            // The base data control state is checked once per wrapping, and controlled entities
            // are recorded in baseDataCtrl for the check pass.
            Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
            baseDataWrapping =
                    new BaseDataWrapping(((IBasedataField) property), defaultF7SelectFields, baseDataFormat);
            // 加入一些数据做辅助校验
            baseDataWrapping.setAppId(importContext.getAppId());
            baseDataWrapping.setMainFormId(importContext.getMainFormId());
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, valueJsonClone);
            addSourceCondition(billData, valueJsonClone, baseDataWrapping);// 添加查询值
            // Fields that do not restrict to used data let disabled records match too.
            if (!((IBasedataField) property).isShowUsed()) {
                baseDataWrapping.setAllowDisableData(true);// 允许查询禁用数据
            }
            // 设置基础数据控制状态
            baseDataWrapping.setBaseDataCtrl(isBaseDataCtrl);
            baseDataWrapping.setExtF7UniqueVal(extF7UniqueVal);
            if (isBaseDataCtrl) {
                baseDataCtrl.add(baseEntityId);
                LOGGER.info("ExistsValidator_add_baseDataCtrl:{}", baseEntityId);
            }

            // 获得使用的组织，用于设置缓存对象
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            // 组织字段
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);
            if (useOrgJson == null && StringUtils.isBlank(useOrgFieldKey)) {// 找不到使用组织，则设为主组织
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
                LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            }
            // The use-organization value is recorded only when the template configures that
            // organization field. The field key and organization entity are always set, and the
            // cast expects an OrgProp in the entity's header properties.
            if (!StringUtils.isBlank(useOrgFieldKey)) {// 处理使用组织
                DynamicObject fieldDyOrg = tplFieldConfig.get(entityType.getName()).get(useOrgFieldKey);
                if (fieldDyOrg != null) {
                    String baseDataFormatOrg = fieldDyOrg.getString("imptattr");
                    baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormatOrg, bdFieldMainPropName, rowJson,
                            extF7UniqueVal, f7ExtUniqueValFieldMap.get(property.getName())));
                }
                baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
                baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getProperties().get(useOrgFieldKey)).getBaseEntityId());
            } else {
                // An empty organization entity marks a wrapping with no use organization.
                baseDataWrapping.setUseOrgEntityNum("");
            }
            // 记录分录标识
            baseDataWrapping.setEntryPropName(entryPropName);
            // Data rule variables of the form "field.attr" add attr to the select fields, for
            // example "currency.number" adds "number", so setBaseDataF7Json can copy it later.
            BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityType.getName(),
                    DataValidateServiceHelper.getPermissionStatus(curBillData.getOpType()));
            if (bosExpression != null) {
                Set<String> selectFields = baseDataWrapping.getSelectFields();
                Set<String> vars = bosExpression.getVars();
                vars.stream().filter(key -> key.indexOf(property.getName() + ".") == 0).forEach(key -> selectFields.add(key.split("\\.", 2)[1]));
                baseDataWrapping.setSelectFields(selectFields);
            }
            // The new wrapping is stored only after it is fully configured.
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    /**
     * 处理多类型基础数据entityID
     * @param rowJson              数据实体
     * @param entityType           实体动态类
     * @param property             实体动态对象属性
     * @param entryPropName        分录ID
     * @param mulClassTypeToBaseEntityId 多类型值存储变量
     *
     */
    private String handleMulClassBD(JSONObject rowJson, MainEntityType entityType, Object property, String entryPropName, Map<String, String> mulClassTypeToBaseEntityId) {
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        if (property instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp) property).getTypePropName();
            String typeValue = rowJson.getString(typePropName);
            if (StringUtils.isBlank(typeValue)) {
                //尝试从类型字段父级处获取并存放的值
                return mulClassTypeToBaseEntityId.getOrDefault(typePropName, "");
            }
            List<ValueMapItem> comboItems = ((ItemClassTypeProp) entityType.getAllFields().get(typePropName)).getComboItems();
            Optional<ValueMapItem> optional = comboItems.stream()
                    .filter(comboItem -> comboItem.getName().getLocaleValue().equals(typeValue)).findFirst();
            if (optional.isPresent()) {
                baseEntityId = optional.get().getValue();
                if (StringUtils.isBlank(entryPropName)) {
                    mulClassTypeToBaseEntityId.put(typePropName, baseEntityId);
                }
            }
        }
        return baseEntityId;
    }

    /**
     * 获取基础资料查询字段,字段名称
     *
     * @param entityType 当前实体
     * @param property 当前属性IDataEntityProperty
     * @return 查询字段
     */
    private Set<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty property) {
        // Chooses the properties loaded for matched base data. HR query fields read id plus the
        // person number and name properties. Other fields read id, status, enable and the field's
        // real name and number properties. Both then get configured extra fields, and history
        // entities also get boid.
        Set<String> defaultF7SelectFields;
        // 当前的基础资料字段id
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();

        if (property instanceof IQueryProp) {
            defaultF7SelectFields = Sets.newHashSet("id");
            // 查询字段映射
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            defaultF7SelectFields.add((String) hrPersonMainProp.get("number"));
            defaultF7SelectFields.add((String) hrPersonMainProp.get("name"));
        } else {
            // 添加：状态、可用字段
            defaultF7SelectFields = Sets.newHashSet("id,status,enable".split(","));
            // 添加真实主属性字段
            Map<String, Object> fieldMainPropName = getDataValidateParams().getImportStart().getImportContext()
                .getEntityBdFieldMainPropName().get(entityType.getName()).get(property.getName());
            String realName = (String) fieldMainPropName.get("name");
            String realNumber = (String) fieldMainPropName.get("number");

            if (StringUtils.isNotEmpty(realName)) {
                defaultF7SelectFields.add(realName);
            }
            if (StringUtils.isNotEmpty(realNumber)) {
                defaultF7SelectFields.add(realNumber);
            }
        }
        addF7SelectFields(defaultF7SelectFields, allRefBdSelectedAtrr, entityType.getName(),
            property.getName());
        if (ImportServiceHelper.hasHis(baseEntityId)) {
            defaultF7SelectFields.add("boid");
        }
        return defaultF7SelectFields;
    }

    /**
     * 添加不同基础资料特性查询字段
     *
     * @param defaultF7SelectFields 默认查询字段
     * @param allRefBdSelectedAtrr 所有特殊查询字段
     * @param entityName 当前实体
     * @param propName 当前属性
     */
    private void addF7SelectFields(Set<String> defaultF7SelectFields,
        Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr, String entityName,
        String propName) {
        // The per-entity map is loaded on the first call for an entity and cached in
        // allRefBdSelectedAtrr; later calls only read it. Adding to the Set is idempotent.
        Map<String, Set<String>> keysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityName);
        if (keysRefBdSelectedAtrr == null) {
            keysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityName);
            Set<String> propSelectFields = keysRefBdSelectedAtrr.get(propName);
            if (Objects.nonNull(propSelectFields)) {
                defaultF7SelectFields.addAll(propSelectFields);
            }
            this.allRefBdSelectedAtrr.put(entityName, keysRefBdSelectedAtrr);
        }
        Set<String> propSelectFields = keysRefBdSelectedAtrr.get(propName);
        if (propSelectFields != null) {
            defaultF7SelectFields.addAll(propSelectFields);
        }
    }

    /**
     * Extra-unique fields are loaded too, so queryBaseDataByWrap can build the same key from the
     * loaded objects.
     */
    private void addF7ExtUniqueField(Set<String> defaultF7SelectFields, String entityNum, String fieldNum) {
        String[] extF7UniqueVal = getExtF7UniqueVal(entityNum, fieldNum);
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)){
            Collections.addAll(defaultF7SelectFields, extF7UniqueVal);
        }
    }

    /**
     * 添加查询来源条件
     * @param billData 单据信息
     * @param valueJson 查询条件值
     * @param baseDataWrapping 基础资料入参
     */
    private void addSourceCondition(ImportBillData billData, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        // Records, for plugins, which bill and which values produced a query condition. Each entry
        // is {data: bill, val: {key: value}} with the $bdSplit marker left out, and HR person
        // fields map their keys through the person main property map.
        Map<String, Object> sourceCondition = Maps.newHashMapWithExpectedSize(3);
        sourceCondition.put("data", billData);
        Map<String, Object> conditionValues = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> entryTemp : valueJson.entrySet()) {
            String key = entryTemp.getKey();
            if ("$bdSplit".equals(key)) {
                // 跳过拆分标识
            } else {
                if (baseDataWrapping.isHRPersonProp()) {
                    Map<String, Object> hrPersonMainProp =
                        MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                    key = (String) hrPersonMainProp.get(key);
                }
                conditionValues.put(key, entryTemp.getValue());
            }
        }
        sourceCondition.put("val", conditionValues);
        baseDataWrapping.getSourceCondition().add(sourceCondition);
    }

    /**
     * 刷新默认值配置入ruleInfo的默认值到数据行中：按主字段转换
     *
     * @param tplFieldDefValue 模板默认值
     * @param key 实体Number
     * @param dataJson 行数据
     * @param allFieldMap 所有字段
     */
    private void handleDefValue(JSONObject tplFieldDefValue, String key, JSONObject dataJson,
        Map<String, IDataEntityProperty> allFieldMap) {
        // tplFieldDefValue is keyed by entity number and then by the entity itself (header
        // defaults) or an entry name (entry defaults), each mapping field to default. Header
        // defaults are applied before entry defaults, so entry expressions can read the header
        // values they produce. A static default replaces whatever the row held.
        JSONObject fieldDefMapOrg = tplFieldDefValue.getJSONObject(key);
        if (fieldDefMapOrg == null || dataJson == null){
            return;
        }
        // The shallow clone lets the header block be removed below without changing the template's
        // own map.
        JSONObject fieldDefMap = fieldDefMapOrg.clone();
        // 先处理主实体字段，其余为分录字段
        JSONObject fieldDef = fieldDefMap.getJSONObject(key);
        Map<String, Object> defaultValMap = Maps.newHashMap();
        StringBuilder errorMsg = new StringBuilder();
        if (fieldDef != null) {
            fieldDef.forEach((fieldNumber, defValue) -> {
                // Values containing "$dynamicFlag_" are expressions evaluated against the row;
                // others are literal values.
                if (defValue.toString().contains("$dynamicFlag_")) {// 处理$dynamicFlag_字段显示设置
                    handleDynamicDefValue(dataJson, null, allFieldMap, defaultValMap, errorMsg, fieldNumber, defValue, "");
                } else {// 处理普通static默认值可配置项，如USD
                    dataJson.put(fieldNumber, defValue);
                }
            });
            fieldDefMap.remove(key);
        }
        fieldDefMap.forEach((entryNumber, entryDefValue) -> {
            // An entry missing from the row has no rows, so its defaults are not applied.
            JSONArray entityJson = ((JSONArray)dataJson.getOrDefault(entryNumber,new JSONArray()));
            entityJson.forEach(json -> {
                ((JSONObject) entryDefValue).forEach((fieldNumber, defValue) -> {
                    if (defValue.toString().contains("$dynamicFlag_")) {// 处理$dynamicFlag_字段显示设置
                        // The "entry." prefix lets the expression refer to entry fields as
                        // $entry.field$.
                        handleDynamicDefValue(dataJson, (JSONObject) json, allFieldMap, defaultValMap, errorMsg, fieldNumber,
                                defValue, entryNumber + ".");
                    } else {// 处理普通static默认值可配置项，如USD
                        ((JSONObject) json).put(fieldNumber, defValue);
                    }
                });
            });
        });
    }

    /**
     * 刷新默认值配置入ruleInfo的默认值到数据行中：按子字段转换
     *
     * @param dataJson 主表数据
     * @param entryDataJson 子表数据
     * @param allFieldMap 字段Map
     * @param defaultValMap 默认值defaultValMap
     * @param errorMsg 错误信息，用于确认默认值是否正常
     * @param fieldNumber 字段编码或属性
     * @param function 表达式
     * @param fieldPatchPrefix 字段前缀
     */
    private void handleDynamicDefValue(JSONObject dataJson, JSONObject entryDataJson,
        Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap, StringBuilder errorMsg,
        String fieldNumber, Object function, String fieldPatchPrefix) {
        // The value map and error buffer are shared by the caller, so they are reset on every
        // call. The expression is the default with the flag removed, and it refers to fields as
        // $path$ or $path.attr$.
        defaultValMap.clear();
        errorMsg.setLength(0);
        String valueTemp = function.toString().replace("$dynamicFlag_", "");
        long start = System.currentTimeMillis();
        IDataEntityProperty prop = allFieldMap.get(fieldNumber);
        // A multilingual target is evaluated once per enabled language from header fields only. A
        // referenced multilingual JSON supplies that language's text and a String supplies itself;
        // any other value type skips the language.
        if (prop instanceof MuliLangTextProp){ // 多语言类型处理：按各启用语言分别计算
            JSONObject valueJson = new JSONObject();
            for (EnabledLang lang : enabledLang) {
                String langNumber = lang.getNumber();
                boolean flag = false;
                // 替换所有字段
                for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                    String key = entryTemp.getKey();
                    Object value = entryTemp.getValue();
                    if (!valueTemp.contains("$" + key + "$")){
                        continue;
                    }
                    if (value instanceof JSONObject && ((JSONObject) value).get(langNumber)!=null){
                        defaultValMap.put(key, ((JSONObject) value).get(langNumber));
                    }else if (value instanceof String){
                        defaultValMap.put(key, value);
                    }else {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    Object executeResult =
                            functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
                    // A failed evaluation leaves that language out; a null result without error
                    // text is stored as "null".
                    if (executeResult == null && errorMsg.length() > 0){
                        LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
                        continue;
                    }
                    valueJson.put(langNumber, String.valueOf(executeResult));
                }
            }
            // The language map replaces the target field in the header row or entry row.
            if (entryDataJson == null){
                dataJson.put(fieldNumber, valueJson);
            }else {
                entryDataJson.put(fieldNumber, valueJson);
            }
        }
        else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            // Base data target at header level: the first header field named in the expression
            // supplies it. For the expression "$currency.number$", the path after the field is
            // "number". If the stored value already holds that attribute, the whole value JSON is
            // copied to the target; otherwise the record is loaded by id and the attribute's raw
            // value is written.
            if (entryDataJson == null){
                for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                    String key = entryTemp.getKey();
                    String fieldPatchTmp = key;
                    if (!valueTemp.contains("$" + fieldPatchTmp + "$") && !valueTemp.contains("$" + fieldPatchTmp + ".")) {
                        continue;
                    }
                    String[] split = valueTemp.split("\\$")[1].split("\\.");
                    String targetField = Arrays.stream(split).skip(1).collect(Collectors.joining("."));
                    // The matched header value must be a base data JSON, since it is cast and read
                    // for "id" and "$basedataentity".
                    JSONObject value = (JSONObject) entryTemp.getValue();
                    // 记录关联的基础资料字段
                    value.put("$relBDFieldNumber", key);
                    if (ObjectUtils.isNotEmpty(value.get(targetField))) {
                        dataJson.put(fieldNumber, value);
                        break;
                    }
                    DynamicObject dyn =
                        new HRBaseServiceHelper(value.getString("$basedataentity")).queryOne(value.get("id"));
                    String[] split1 = targetField.split("\\.");
                    // For a path of three or more parts, such as "a.b.c", only "b" is read from
                    // the loaded record.
                    if (split1.length > 2) {
                        // 多级路径取第二级
                        targetField = split1[1];
                    } else {
                        targetField = split1[0];
                    }
                    dataJson.put(fieldNumber, dyn.get(targetField));
                    break;
                }
            }else {// 分录
                // Entry target: entry paths carry the entry prefix, so the attribute starts after
                // two levels, for example "$entry1.currency.number$" gives "number". Only the
                // first matching entry field is used.
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    String key = entryTemp.getKey();
                    String fieldPatchTmp = fieldPatchPrefix + key;
                    if (!valueTemp.contains("$" + fieldPatchTmp + "$") && !valueTemp.contains("$" + fieldPatchTmp + ".")) {
                        continue;
                    }

                    String[] split = valueTemp.split("\\$")[1].split("\\.");
                    String targetField = Arrays.stream(split).skip(2).collect(Collectors.joining("."));
                    JSONObject value = (JSONObject) entryTemp.getValue();
                    // 记录关联的基础资料字段
                    value.put("$relBDFieldNumber", key);
                    if (ObjectUtils.isNotEmpty(value.get(targetField))) {
                        entryDataJson.put(fieldNumber, value);
                    } else {
                        DynamicObject dyn = new HRBaseServiceHelper(value.getString("$basedataentity")).queryOne(value.get("id"));
                        String[] split1 = targetField.split("\\.");
                        if (split1.length > 2) {
                            // 多级路径取第二级
                            targetField = split1[1];
                        } else {
                            targetField = split1[0];
                        }
                        entryDataJson.put(fieldNumber, dyn.get(targetField));
                    }
                    break;
                }

                // 再处理主实体字段
                for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                    // This header pass runs after the entry pass, so when the expression also
                    // names a header base data field, its result replaces what the entry pass
                    // wrote.
                    String key = entryTemp.getKey();
                    String fieldPatchTmp = key;
                    // Only a header base data value (a JSONObject) is read here, not the rows of an entry
                    // such as the one the entry pass above matched
                    if (!(entryTemp.getValue() instanceof JSONObject) || !valueTemp.contains("$" + fieldPatchTmp + "$") && !valueTemp.contains("$" + fieldPatchTmp + ".")) {
                        continue;
                    }
                    String[] split = valueTemp.split("\\$")[1].split("\\.");
                    String targetField =
                        String.join(".", Arrays.stream(split).skip(1).collect(Collectors.toList()));
                    JSONObject value = (JSONObject) entryTemp.getValue();
                    // 记录关联的基础资料字段
                    value.put("$relBDFieldNumber", key);
                    if (ObjectUtils.isNotEmpty(value.get(targetField))) {
                        entryDataJson.put(fieldNumber, value);
                        break;
                    }
                    DynamicObject dyn =
                        new HRBaseServiceHelper(value.getString("$basedataentity")).queryOne(value.get("id"));
                    String[] split1 = targetField.split("\\.");
                    if (split1.length > 2) {
                        // 多级路径取第二级
                        targetField = split1[1];
                    } else {
                        targetField = split1[0];
                    }
                    entryDataJson.put(fieldNumber, dyn.get(targetField));
                    break;
                }
            }

        } else {
            // Other targets: values of referenced header fields (one level) and entry fields
            // (prefixed, two levels) go into the value map and the expression is evaluated. On
            // error the field is left as it was.
            for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                // 处理主实体字段
                dealDynamicDefValue(allFieldMap, defaultValMap, valueTemp, entryTemp, 1, "");
            }
            if (entryDataJson != null) {
                // 处理子实体字段
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    dealDynamicDefValue(allFieldMap, defaultValMap, valueTemp, entryTemp, 2, fieldPatchPrefix);
                }
            }
            Object executeResult =
                    functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
            if (executeResult == null && errorMsg.length() > 0){
                LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
            }else if (entryDataJson == null){
                dataJson.put(fieldNumber, executeResult);
            }else {
                entryDataJson.put(fieldNumber, executeResult);
            }
        }
        // Time is recorded both overall and per target field.
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDynamicDefValue", System.currentTimeMillis() - start, false);
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDynamicDefValue_"+fieldNumber, System.currentTimeMillis() - start, false);
    }

    /**
     * 收集表达式中引用字段的值
     *
     * @param allFieldMap 字段Map
     * @param defaultValMap 默认值defaultValMap
     * @param valueTemp 表达式Func
     * @param entryTemp 数据
     * @param skipNum entryPatch需跳过的层级
     * @param fieldPatchPrefix 字段前缀
     */
    private void dealDynamicDefValue(Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap, String valueTemp, Map.Entry<String, Object> entryTemp, int skipNum, String fieldPatchPrefix) {
        // Adds the value of one referenced field to the expression's variable map. A plain field
        // is stored under its path. A base data field stores each referenced "path.attr" from its
        // JSON when present and loads the record by id once for the rest. For example,
        // "$currency.number$" stores currency.number from the JSON if it has "number".
        String key = entryTemp.getKey();
        Object value = entryTemp.getValue();
        String fieldPatchTmp = fieldPatchPrefix + key;
        if (valueTemp.contains("$" + fieldPatchTmp + "$") || valueTemp.contains("$" + fieldPatchTmp + ".")) {
            IDataEntityProperty property = allFieldMap.get(key);
            if (ObjectUtils.isNotEmpty(property) && property instanceof BasedataProp){
                // 添加fieldPatchTmp所有前半部分字段作为键：基础资料
                List<String> targetFields = new ArrayList<>(8);
                String[] fieldPaths = valueTemp.split("\\$");
                for (String fieldPath : fieldPaths) {
                    if (fieldPath.startsWith(fieldPatchTmp)){
                        String[] split = fieldPath.split("\\.");
                        String targetField = String.join(".",Arrays.stream(split).skip(skipNum).collect(Collectors.toList()));
                        if (((JSONObject) value).containsKey(targetField)){
                            defaultValMap.put(fieldPath, ((JSONObject) value).get(targetField));
                        }else {
                            targetFields.add(targetField);
                        }
                    }
                }
                // Without an id, missing attributes are not loaded and their variables stay unset.
                if (CollectionUtils.isNotEmpty(targetFields) && ((JSONObject) value).get("id") != null){
                    DynamicObject dyn =
                            new HRBaseServiceHelper(((JSONObject) value).getString("$basedataentity")).queryOne(((JSONObject) value).get("id"));
                    for (String targetField : targetFields){
                        defaultValMap.put(fieldPatchTmp + "." + targetField, dyn.get(targetField));
                    }
                }
            }else {
                // 普通字段
                defaultValMap.put(fieldPatchTmp, value);
            }
        }

    }

    /**
     * 校验用户权限信息：
     *
     * @param billDataList 行数据
     * @param baseDataContainer 实体数据库映射
     * @param importContext 上下文
     * @param importLog 导入日志
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataCtrlOrg(final List<ImportBillData> billDataList, BaseDataContainer baseDataContainer,
                                      ImportContext importContext, ImportLog importLog) {
        // For update imports of base-data-controlled main entities, logs error 26 on every row
        // whose imported main organization differs from the stored record's. The main entity type
        // of the first bill is used for all bills.
        long start = System.currentTimeMillis();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(entityType.getName(), val -> Maps.newHashMapWithExpectedSize(0)); // 取实体的
        }
        // 仅对修改数据做权限校验,注意，此方式只能判断存在的非空控制字段，原始空的字段判断不了
        String importtype = importContext.getTpl().getString("importtype");
        // New and delete imports have no stored organization to compare.
        if ("new".equalsIgnoreCase(importtype) || "delete".equalsIgnoreCase(importtype)) {
            return;
        }

        Map<Object, DynamicObject> map = Maps.newHashMapWithExpectedSize(baseDataCtrl.size());
        // In serial mode, the stored main organization ids are queried here for update rows,
        // grouped by main entity. Otherwise the records found by handleDataOpType are reused.
        if (importContext.isSerialModel()) {
            Map<String, List<ImportBillData>> entityGroupMap = billDataList.stream()
                    .filter(x -> "update".equalsIgnoreCase(x.getOpType()))
                    .collect(Collectors.groupingBy(ImportBillData::getMainEntityId, Collectors.toList()));

            for (Map.Entry<String, List<ImportBillData>> entityGroup : entityGroupMap.entrySet()) {
                if (BaseDataServiceHelper.checkBaseDataCtrl(entityGroup.getKey())) {
                    List<ImportBillData> vals = entityGroup.getValue();
                    List<Object> ids = vals.stream().map(ImportBillData::getPkId).collect(Collectors.toList());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(vals.get(0).getMainEntityId());
                    DynamicObject[] dynamicObjects = helper.queryOriginalArray(
                            "id," + entityType.getMainOrg() + ".id",
                            new QFilter[] {new QFilter("id", "in", ids)});
                    // Duplicate ids keep the first record.
                    map.putAll(Arrays.stream(dynamicObjects)
                            .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy, (first, duplicate) -> first)));
                }
            }
        } else {
            map = baseDataContainer.getExistsEntityDyMap();
        }
        // 当前实体
        final Map<Object, DynamicObject> finalMap = map;
        Map<String, Map<String, String>> finalF7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
        billDataList.stream().filter(x -> "update".equalsIgnoreCase(x.getOpType())).forEach(billData -> {
            if (BaseDataServiceHelper.checkBaseDataCtrl(billData.getMainEntityId())) {
                // A row with no stored record or no imported main organization is not checked.
                DynamicObject dy = finalMap.get(billData.getPkId());
                JSONObject jObject = billData.getData().getJSONObject(billData.getMainEntityId());
                JSONObject orgObject = jObject.getJSONObject(entityType.getMainOrg());
                if (orgObject != null) {
                    // pkId，oldId
                    if (dy != null) {
                        long oldMainOrgId = dy.getLong(entityType.getMainOrg() + ".id");
                        Long newMainOrgId = orgObject.getLong("id");
                        // The Long is unboxed, so values are compared. For example, stored 10 and
                        // imported 12 log an error, while a null imported id is skipped.
                        if (newMainOrgId != null && newMainOrgId != oldMainOrgId) {
                            DynamicObject fieldDy =
                                    importContext.getTplFieldConfig().get(billData.getMainEntityId())
                                            .get(entityType.getMainOrg());
                            Map<String, Object> bdFieldMainPropName = importContext
                                    .getEntityBdFieldMainPropName().get(billData.getMainEntityId()).get(entityType.getMainOrg());
                            String baseDataFormat = fieldDy.getString("imptattr");
                            String fieldKey = DataValidateServiceHelper.getFieldKey(entityType.getMainOrg(),
                                    baseDataFormat, bdFieldMainPropName);

                            String cellIndex = getCellIndex(fieldKey, billData.getMainEntityId());
                            Object putWhereKey =
                                    getPutWhereKey(orgObject, baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(billData.getMainEntityId()),
                                            getExtF7UniqueVal(billData.getMainEntityId(), MethodUtil.getLevelOneKey(fieldKey)),
                                            finalF7ExtUniqueValFieldMap.get(MethodUtil.getLevelOneKey(fieldKey)));
                            // The error points at the main organization cell of the bill's first
                            // row and shows the organization's match key.
                            DataValidateServiceHelper.writeRowErrorLog(26,
                                    importLog, billData.getSheetName(),
                                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, billData.getMainEntityId()), putWhereKey);
                        }
                    }
                }
            }
        });
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("checkBaseDataCtrlOrg", System.currentTimeMillis() - start, false);
    }

    /**
     * Returns the configured extra-unique field names for an entity field, split on commas ("a,b"
     * gives [a, b]), or null when nothing is configured.
     */
    private String[] getExtF7UniqueVal(String entityNum, String fieldNum) {
        Map<String, Map<String, String>> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)){
            Map<String, String> entityMap = f7UniqueValMap.get(entityNum);
            if (ObjectUtils.isNotEmpty(entityMap)){
                return StringUtils.split(entityMap.get(fieldNum),",");// 获取扩展f7唯一值
            }
        }
        return null;
    }

    /**
     * Copies each extra-unique field's value from the row into a clone of the value, reading a
     * mapped row field when one is configured. For example, ext "org" mapped to "useorg" puts
     * row.useorg under "org".
     */
    private JSONObject addExtF7UniqueVal(JSONObject valueJson, JSONObject billJson, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
        JSONObject clone = valueJson.clone();
        if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(billJson)){
            for (String ext : extF7UniqueVal) {
                if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)){
                    String mappedField = f7ExtUniqueValFieldMap.get(ext);// 映射后的字段
                    clone.put(ext, billJson.get(mappedField));
                }else {
                    clone.put(ext, billJson.get(ext));
                }
            }
        }
        return clone;
    }


}
