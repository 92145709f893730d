/*
 * Supplies shared helpers for the import pipeline's validation step. They map an import type to a
 * permission item, fetch data, field and base-data permission filters from platform services,
 * format numbered row errors into an ImportLog, and check the bill status values in imported rows.
 * Several filter builders resolve the business app id through getBizAppIdPkid, which reads runtime
 * entity metadata, falls back to form metadata and then the unit–form relation, and finally swaps
 * in the app's master id. getF7BdQFilter builds one QFilter step by step, calling
 * getDataDimensionField and getF7UseOrgCtrl along the way. dealBillstatusJudge drives
 * newBillstatusJudge and updateBillstatusJudge, which report problems only through
 * writeRowErrorLog codes 33 to 35.
 */
package kd.hr.impt.core.validate.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 数据校验
 */
public class DataValidateServiceHelper {

    /**
     * Static logger; getF7BdQFilter uses it to trace which branch built the filter.
     */
    private static Log log = LogFactory.getLog(DataValidateServiceHelper.class);

    /**
     * 获取授权表单号
     *
     * @param importType 导入类型（update更新、delete删除，其余为新增）
     * @return 权限号
     */
    public static String getPermissionStatus(String importType) {
        // Matches exact, case-sensitive strings, so "Update" or "new" falls to the default branch;
        // a null importType throws NullPointerException from the string switch.
        switch (importType) {
            case "update":
                return "4715a0df000000ac";
            case "delete":
                return "4715e1f1000000ac";
            default:
                return "47156aff000000ac";
        }
    }

    /**
     * 获取数据规则
     *
     * @param permissionStatus 授权表单号
     * @param entityFormId     实体标识
     */
    public static BOSExpression getDataRuleScript(String permissionStatus, String entityFormId, String appId) {
        // The permission service returns the rule script as a String for the current user, taken
        // from RequestContext, and it is wrapped as a BOSExpression; the last argument is an empty
        // parameter map.
        return new BOSExpression((String) DispatchServiceHelper.invokeBOSService("bos", "PermissionService", "getDataRuleScript", new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId, permissionStatus, Maps.newHashMap()}));
    }

    /**
     * 获取数据规则
     *
     * @param entityFormId
     * @param appId
     * @param propKey
     * @param permItemId
     * @return
     */
    public static QFilter getDataRuleForBdProp(String entityFormId, String appId, String propKey, String permItemId) {
        // Sends the current user, app, entity, property key and permission item, plus a null final
        // argument, to the HR data permission service; getF7UseOrgCtrl treats a null result as no
        // restriction.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp", new Object[] { RequestContext.get().getCurrUserId(), appId, entityFormId, propKey, permItemId, null });
    }

    /**
     * 获取基础数据权限QFilter
     *
     * @param baseDataEntityNumber
     * @param useOrgId
     * @return
     */
    public static QFilter getBaseDataQFilter(String baseDataEntityNumber, Long useOrgId) {
        // Single-org form: asks the base data service for the condition that limits base data to
        // what the given org may use.
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService", "getBaseDataFilter", new Object[]{baseDataEntityNumber, useOrgId});
    }

    /**
     * Multi-org form: passes the org list and the isRemoveDup flag straight through;
     * getF7UseOrgCtrl calls it with true.
     */
    public static QFilter getBaseDataQFilter(String baseDataEntityNumber, List<Long> orgID, boolean isRemoveDup) {
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService", "getBaseDataFilter", new Object[]{baseDataEntityNumber, orgID, isRemoveDup});
    }

    /**
     * 获取实体字段权限
     * 收集不可读、不可写的字段
     *
     * @param appId
     * @param entityFormId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getFieldControlRules(String appId, String entityFormId) {
        // Rules are fetched per current user, app and entity.
        FieldControlRules fieldControlRules = (FieldControlRules) DispatchServiceHelper.invokeBOSService("bos", "PermissionService", "getFieldControlRules", new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId});
        // Returns null rather than an empty set when there are no rules, so callers must
        // null-check before calling contains.
        if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos().size() <= 0) {
            return null;
        }
        List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
        // The size is only a hint; unreadable and unwritable field keys from every rule are
        // merged, so a field blocked either way appears once.
        Set<String> nonFieldPermSet = Sets.newHashSetWithExpectedSize(fieldControlRuleDtos.size());
        fieldControlRuleDtos.forEach(fieldControlRuleDto -> {
            FieldControlRule fieldControlRule = fieldControlRuleDto.getFieldControlRule();
            nonFieldPermSet.addAll(fieldControlRule.getCanNotReadFields());
            nonFieldPermSet.addAll(fieldControlRule.getCanNotWriteFields());
        });
        return nonFieldPermSet;
    }

    /**
     * 写日志
     * errorType：0必录字段无数据 1非法字段 2邮箱格式有误 3格式有误 4权限不足 5主数据未匹配到 6主数据在系统中匹配到多条数据 7数据维护权限不足 8更新时未匹配到数据 9更新时匹配到多条数据 10没有删除权限 11没有导入权限 12开始日期为必录 13结束日期为必录 14开始日期不能大于结束日期
     * 15开始时间为必录 16结束时间为必录 17开始时间不能大于结束时间 18删除时未匹配到数据 19删除时匹配到多条数据 20更新时分录未匹配到 21超过长度限定 22字段不存在
     * 23字段无需填写 24字段维护权限不足 25字段值超出范围 26字段与系统中不一致 27模板字段默认值不支持导入 28超出数字的精度范围 29上级内码不存在 30字段缺少数据 31分录内码已存在
     * 32分录内码重复 33新增单据状态不支持 34仅支持更新暂存单据 35单据状态更新值不支持
     */
    public static void writeRowErrorLog(int errorType, ImportLog importLog, String sheet, int startRowIndex, int endRowIndex, int errorLineNum, Object... logData) {
        // Zero means the caller gave no specific line, so the first row of the block is reported
        // instead.
        if (errorLineNum == 0) {
            errorLineNum = startRowIndex;
        }
        // An unknown error type falls to default and still writes a row log, with an empty
        // message.
        String errorInfo = "";
        // logData fills the %n$s placeholders in order, for example type 0 with logData (3,
        // "Name") gives column 3 and field "Name"; extra arguments are ignored by String.format,
        // and too few throw MissingFormatArgumentException.
        switch (errorType) {
            //必录字段无数据
            case 0:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的必录字段“%2$s”无数据，请维护数据后上传。", "DataValidateServiceHelper_0", "hrmp-hies-import", new Object[0]), logData);
                break;
            //非法字段
            case 1:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段，%2$s。", "DataValidateServiceHelper_1", "hrmp-hies-import", new Object[0]), logData);
                break;
            //邮箱格式有误
            case 2:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的“%2$s”字段维护的“%3$s”邮箱格式有误，请维护正确的格式。", "DataValidateServiceHelper_2", "hrmp-hies-import", new Object[0]), logData);
                break;
            //格式有误
            case 3:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的“%2$s”字段维护的“%3$s”格式有误，请维护正确的格式。", "DataValidateServiceHelper_3", "hrmp-hies-import", new Object[0]), logData);
                break;
            //无第xx列“xxx”字段的导入权限
            case 4:
                errorInfo = String.format(ResManager.loadKDString("没有第%1$s列“%2$s”字段的导入权限。如需继续导入，请联系权限管理员。", "DataValidateServiceHelper_4", "hrmp-hies-import", new Object[0]), logData);
                break;
            //主数据未匹配到
            case 5:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”未在系统中匹配到，请检查数据。", "DataValidateServiceHelper_5", "hrmp-hies-import", new Object[0]), logData);
                break;
            //主数据在系统中匹配到多条数据
            case 6:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”在系统中匹配到多条数据，请检查数据。", "DataValidateServiceHelper_6", "hrmp-hies-import", new Object[0]), logData);
                break;
            //字段数据维护权限不足
            case 7:
                errorInfo = String.format(ResManager.loadKDString("没有第%1$s列“%2$s”字段的“%3$s”数据维护权限。如需继续导入，请联系权限管理员。", "DataValidateServiceHelper_7", "hrmp-hies-import", new Object[0]), logData);
                break;
            //更新时未匹配到数据
            case 8:
                // Types 8, 9, 10, 11 and 20 load fixed text with no formatting, so any logData is
                // ignored.
                errorInfo = ResManager.loadKDString("该行在系统中未匹配到数据，无法更新，请检查数据。", "DataValidateServiceHelper_8", "hrmp-hies-import", new Object[0]);
                break;
            //更新时匹配到多条数据
            case 9:
                errorInfo = ResManager.loadKDString("该行在系统中匹配到多条数据，无法更新，请检查数据。", "DataValidateServiceHelper_9", "hrmp-hies-import", new Object[0]);
                break;

            //没有删除权限
            case 10:
                errorInfo = ResManager.loadKDString("没有权限删除该行数据。如需继续删除，请联系权限管理员。", "DataValidateServiceHelper_10", "hrmp-hies-import", new Object[0]);
                break;
            //没有导入权限
            case 11:
                errorInfo = ResManager.loadKDString("没有权限导入该行数据。如需继续导入，请联系权限管理员。", "DataValidateServiceHelper_11", "hrmp-hies-import", new Object[0]);
                break;
            //开始日期为必录
            case 12:
                errorInfo = String.format(ResManager.loadKDString("已填写开始日期，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_12", "hrmp-hies-import", new Object[0]), logData);
                break;
            //结束日期为必录
            case 13:
                errorInfo = String.format(ResManager.loadKDString("已填写结束日期，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_13", "hrmp-hies-import", new Object[0]), logData);
                break;
            //开始日期不能大于结束日期
            case 14:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始日期不能大于第%2$s列结束日期，请检查数据。", "DataValidateServiceHelper_14", "hrmp-hies-import", new Object[0]), logData);
                break;
            //开始时间为必录
            case 15:
                errorInfo = String.format(ResManager.loadKDString("已填写开始时间，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_15", "hrmp-hies-import", new Object[0]), logData);
                break;
            //结束时间为必录
            case 16:
                errorInfo = String.format(ResManager.loadKDString("已填写结束时间，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_16", "hrmp-hies-import", new Object[0]), logData);
                break;
            //开始时间不能大于结束时间
            case 17:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始时间不能大于第%2$s列结束时间，请检查数据。", "DataValidateServiceHelper_17", "hrmp-hies-import", new Object[0]), logData);
                break;
            //删除时未匹配到数据
            case 18:
                // Types 18 and 19 pass fixed text through String.format; with no placeholders the
                // text comes out unchanged and logData is unused.
                errorInfo = String.format(ResManager.loadKDString("该行在系统中未匹配到数据，无法删除，请检查数据。", "DataValidateServiceHelper_18", "hrmp-hies-import", new Object[0]), logData);
                break;
            //删除时匹配到多条数据
            case 19:
                errorInfo = String.format(ResManager.loadKDString("该行在系统中匹配到多条数据，无法删除，请检查数据。", "DataValidateServiceHelper_19", "hrmp-hies-import", new Object[0]), logData);
                break;
            //更新时分录未匹配到
            case 20:
                errorInfo = ResManager.loadKDString("该行分录在系统中未匹配到数据，无法更新，请检查数据。", "DataValidateServiceHelper_20", "hrmp-hies-import", new Object[0]);
                break;
            //超过最大长度
            case 21:
                // Type 21 needs four arguments: column, field name, entered value and the length
                // limit.
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的“%2$s”字段维护的“%3$s”输入长度超过限定范围%4$s，请检查数据。", "DataValidateServiceHelper_21", "hrmp-hies-import", new Object[0]), logData);
                break;
            //字段不存在
            case 22:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”系统中不存在，请检查数据。", "DataValidateServiceHelper_22", "hrmp-hies-import", new Object[0]), logData);
                break;
            //新增时字段无需填写
            case 23:
                errorInfo = String.format(ResManager.loadKDString("新增数据时，%1$s列“%2$s”字段无需填写，请清空已填写的值。", "DataValidateServiceHelper_23", "hrmp-hies-import", new Object[0]), logData);
                break;
            //字段权限不足
            case 24:
                errorInfo = String.format(ResManager.loadKDString("没有第%1$s列“%2$s”字段的“%3$s”维护权限。如需继续导入，请联系权限管理员。", "DataValidateServiceHelper_24", "hrmp-hies-import", new Object[0]), logData);
                break;
            //超出数值范围
            case 25:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”超出数值范围%4$s，请检查数据。", "DataValidateServiceHelper_25", "hrmp-hies-import", new Object[0]), logData);
                break;
            //与系统中不一致
            case 26:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”与系统中不一致，请检查数据。", "DataValidateServiceHelper_26", "hrmp-hies-import", new Object[0]), logData);
                break;
            //模板配置的字段的默认值不支持导入
            case 27:
                errorInfo = String.format(ResManager.loadKDString("该模板配置“%1$s”字段的默认值为“%2$s”，该值不在你的导入权限范围内无法导入。", "DataValidateServiceHelper_27", "hrmp-hies-import", new Object[0]), logData);
                break;
            //超出精度范围
            case 28:
                // Type 28 needs five arguments, the last two being the allowed integer and decimal
                // digit counts.
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”超出了系统规定的精度范围：整数%4$s位，小数%5$s位，请检查数据。", "DataValidateServiceHelper_28", "hrmp-hies-import", new Object[0]), logData);
                break;
            //上级内码不存在
            case 29:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列上级内码不存在，请检查数据。", "DataValidateServiceHelper_29", "hrmp-hies-import", new Object[0]), logData);
                break;
            //字段缺少数据
            case 30:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”缺少数据，请先维护数据再上传。", "DataValidateServiceHelper_30", "hrmp-hies-import", new Object[0]), logData);
                break;
            // Type 31 expects the entry id as its only argument.
            case 31:
                errorInfo = String.format(ResManager.loadKDString("该行分录内码“%1$s”在系统中已存在，请检查数据。", "DataValidateServiceHelper_31", "hrmp-hies-import", new Object[0]), logData);
                break;
            case 32:
                // Type 32 expects the entry id and then the row number it duplicates.
                errorInfo = String.format(ResManager.loadKDString("该行分录内码“%1$s”与第%2$s行重复，请检查数据。", "DataValidateServiceHelper_32", "hrmp-hies-import", new Object[0]), logData);
                break;
            case 33:
                // Types 33 to 35 are raised by the bill status checks at the end of this class.
                errorInfo = String.format(ResManager.loadKDString("仅支持导入暂存、已审核/审批通过的单据。", "DataValidateServiceHelper_33", "hrmp-hies-import", new Object[0]), logData);
                break;
            case 34:
                errorInfo = String.format(ResManager.loadKDString("仅支持更新系统中单据状态为“暂存”态的单据。", "DataValidateServiceHelper_34", "hrmp-hies-import", new Object[0]), logData);
                break;
            case 35:
                errorInfo = String.format(ResManager.loadKDString("单据状态仅支持更新为：暂存、已审核/审批通过。", "DataValidateServiceHelper_35", "hrmp-hies-import", new Object[0]), logData);
                break;
            default:
                break;
        }
        // The log is written in every case, including an empty message from an unknown type.
        importLog.writeRowLog(sheet, startRowIndex, endRowIndex, errorLineNum, errorInfo);
    }


    /**
     * 获取数据规则
     *
     * @param entityNumber
     * @param permItemId
     * @param customParam
     * @return
     */

    public static QFilter getDataRule(String entityNumber, String permItemId, Map<String, Object> customParam) {
        // The app id is derived from the entity number rather than passed in, so every call reads
        // entity metadata through getBizAppIdPkid.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                new Object[]{RequestContext.get().getCurrUserId(),
                getBizAppIdPkid(entityNumber), entityNumber, permItemId, customParam});
    }

    /**
     * 根据实体获取权限横切主业务组织权限
     *
     * @param entityNumber
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter getPermMainBUQFilter(String entityNumber) {
        // 判断实体是否基础数据权限控制,只有基础数据有主业务组织一说
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // Entities without base-data control get null, which callers read as no main-org
        // restriction.
        if (!isBaseDataCtrl) {
            return null;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // 没有主业务组织字段返回null
        if (StringUtils.isBlank(entityType.getMainOrg())){
            // An entity with no main org field also yields null.
            return null;
        }
        String appId = getBizAppIdPkid(entityNumber);
        // The org view scheme set for the entity is passed to the permission lookup together with
        // the app and entity.
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityNumber);
        // 返回当前用户在当前视图有权限的组织id
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, entityNumber, "47150e89000000ac");
        // 如果有全部组织权限，就没有过滤组织了
        if (result.hasAllOrgPerm()){
            // All-org permission means no restriction, again returned as null.
            return null;
        }
        // For example, with permitted orgs 101 and 102 and main org field "org", the result is org
        // in (101, 102).
        return new QFilter(entityType.getMainOrg(), "in", result.getHasPermOrgs());
    }

    /**
     * 获取权限验证业务应用id
     *
     * @param viewAppId
     * @return
     */
    public static String getPermAppIdPkid(String viewAppId, String pageId, boolean isMainEntity) {
        // Only a main entity with a non-empty view app id uses that app's id from the cache; every
        // other case resolves the app from pageId.
        if (isMainEntity && StringUtils.isNotEmpty(viewAppId)) {
            return AppMetadataCache.getAppInfo(viewAppId).getId();
        }
        return getBizAppIdPkid(pageId);
    }

    /**
     * 根据表单id获取业务id
     *
     * @return
     */
    private static String getBizAppIdPkid(String entityNumber) {
        // Stays empty until one of the lookups below finds an app id.
        String bizAppIdStr = "";
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);

        //根据实体检索对应的应用标志ID,如果没有获取到从它自己的表单元素据中获取
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        if (Objects.nonNull(permissionDimension) && HRStringUtils.isNotEmpty(permissionDimension.getPublishApps())) {
            // Strips brackets and quotes from the publish-app list and keeps the first entry, for
            // example ["a1","b2"] becomes a1,b2 and then a1.
            String appString = permissionDimension.getPublishApps().replace("[", "").replace("]", "").replace("\"", "");
            bizAppIdStr = appString.split(",")[0];
        }
        //实体的应用id为空， 则用页面的应用id；
        if (HRStringUtils.isEmpty(bizAppIdStr)) {
            // Fallback when the permission dimension gives no app: read the form metadata row
            // whose number equals the entity number.
            QFilter[] filterArray = new QFilter[]{new QFilter("number", "=", entityNumber)};
            DynamicObject formDynamic = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,bizappid", filterArray);
            if (Objects.nonNull(formDynamic)) {
                String formId = formDynamic.getString("id");
                bizAppIdStr = formDynamic.getString("bizappid");
                if (HRStringUtils.isEmpty(bizAppIdStr)) {
                    // When the form row has no bizappid, the unit–form relation table is used
                    // instead.
                    bizAppIdStr = getAppIdByFormId(formId);
                }
            }

        }
        // Whatever id was found is looked up in the app table, and a non-empty master id replaces
        // it, so the master's id is returned when one is set.
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "type,masterid", new QFilter[]{new QFilter("id", "=", bizAppIdStr)});
        String masterId = appObj.getString("masterid");
        if (StringUtils.isNotEmpty(masterId)) {
            bizAppIdStr = masterId;
        }
        return bizAppIdStr;
    }

    /**
     * 获取数据维度字段
     *
     * @param entityNumber
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getDataDimensionField(String entityNumber) {
        // Reads runtime metadata by entity number; the result is null when the root entity has no
        // permission dimension.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        if (Objects.nonNull(permissionDimension)) {
            return permissionDimension.getDataDimensionField();
        }
        return null;
    }


    /**
     * 从单元档案表关联中获取应用id
     *
     * @param formId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static String getAppIdByFormId(String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("form", "=", formId)};
        // Takes the bizapp of the relation row whose form equals formId.
        DynamicObject unitRelForm = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", filters);
        return unitRelForm.getString("bizapp");
    }

    /**
     * 获取F7类型字段的数据权限QFilter
     *
     * @param entityNumber
     * @param appId
     * @param field
     * @param hasPermOrg
     * @param bdMainProp
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter getF7BdQFilter(String entityNumber, String appId, IDataEntityProperty field, HasPermOrgResult hasPermOrg, Map<String, Object> bdMainProp) {
        // Begins as an always-true condition, so later and() calls have something to attach to
        // when the base data has no enable property.
        QFilter filter = new QFilter("1", "=", 1);
        // bdMainProp maps the roles "enable" and "status" to the base data's own property names;
        // either may be missing.
        String enableProp = (String) bdMainProp.getOrDefault("enable", null);
        String statusProp = (String) bdMainProp.get("status");

        // 可用数据过滤由 显示未启用的数据 控制
        if (StringUtils.isNotEmpty(enableProp)) {
            // The always-true start is replaced by enable = 1 here.
            filter = new QFilter(enableProp, "=", "1");
            IBasedataField basedataField = (IBasedataField) field;
            // Unless the field is set to show used data only, rows with enable = 0 are admitted as
            // well, so both values pass.
            if (!basedataField.isShowUsed()) {
                //过滤未启用数据 反选 or enable = '0'
                filter.or(new QFilter(enableProp, "=", "0"));
            }
        }
        if (StringUtils.isNotEmpty(statusProp)) {
            // Only base data whose status property equals "C" passes.
            filter.and(new QFilter(statusProp, "=", "C"));
        }

        // 获取BD的最新版本
        String baseEntityId = ((IBasedataField) field).getComplexType().getName();
        boolean hasHis = ImportServiceHelper.hasHis(baseEntityId);
        if (hasHis) {
            // For base data that keeps history, only the current version rows are matched.
            filter.and(new QFilter("iscurrentversion", "=", "1"));
        }

        // 支持多BD定制 获取bd基础数据条件
        QFilter dataInitQFilter = MethodUtil.getDataInitQFilter(baseEntityId);
        if (dataInitQFilter != null) {
            filter.and(dataInitQFilter);
        }

        // 主业务组织权限
        // 判断权限逻辑
        List<Long> entityHasPermOrgIds = hasPermOrg.getHasPermOrgs();
        // 如果有全部的话
        if (hasPermOrg.hasAllOrgPerm()) {
            // 获取所有组织
            entityHasPermOrgIds = ImportServiceHelper.getEntityHasPermOrgId(entityNumber);
        }
        String dataDimensionField = getDataDimensionField(entityNumber);
        // 如果是主业务组织
        if (field instanceof MainOrgProp || field.getName().equals(dataDimensionField)) {
            log.info("getF7BdQFilter_MainOrgProp_baseEntityId:{},field:{},dataDimensionField:{}",baseEntityId,field.getName(),dataDimensionField);
            // 主业务组织
            QFilter mainOrgQfilter = ImportServiceHelper.getMainOrgQfilter(entityHasPermOrgIds);
            // 权限
            filter.and(mainOrgQfilter);
        } else {
            log.info("getF7BdQFilter_getDataRuleForBdPropp_baseEntityId:{}",baseEntityId);
            // The data rule for this property is added only when one exists.
            QFilter bdPermQfilter = ImportServiceHelper.getDataRuleForBdProp(entityNumber, appId, "47150e89000000ac", field);
            // 对应主字段
            if (bdPermQfilter != null) {
                filter.and(bdPermQfilter);
            }
        }

        // 判断是否基础数据有使用组织
        if (BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId)) {
            log.info("getF7BdQFilter_checkBaseDataCtrl_baseEntityId:{}",baseEntityId);
            QFilter orgFilter = getF7UseOrgCtrl(entityNumber, appId, baseEntityId, field);
            if (orgFilter != null) {
                filter.and(orgFilter);
            }
        }
        // Logs the finished filter under a tag that includes the base data entity name.
        MethodUtil.printQfilters(new QFilter[]{filter}, "getF7BdQFilter_" + baseEntityId + "_filter");
        return filter;
    }

    /**
     * Limits base data to what the user's permitted orgs may use. It takes the org field named by
     * the reference, or else the entity's main org, gets the data rule on that field, loads
     * matching org ids from bos_org, and asks the base data service for a use-org condition. It
     * returns null when there is no org field, the field is the org field itself, or there is no
     * data rule.
     */
    private static QFilter getF7UseOrgCtrl(String entityNumber, String appId, String baseEntityId, IDataEntityProperty field) {
        // 判断实体的 使用组织id 来模拟基础数据的"组织数据权限控制" 过滤
        String useOrgFieldKey = ((IBasedataField) field).getOrgProp();
        // 引用字段未指定组织字段时，取实体的主组织字段
        if (StringUtils.isBlank(useOrgFieldKey)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            useOrgFieldKey = entityType.getMainOrg();
        }
        // 没有使用组织字段，或当前字段就是使用组织字段时不处理
        if (StringUtils.isEmpty(useOrgFieldKey) || field.getName().equals(useOrgFieldKey)) {
            return null;
        }
        //  数据权限 通过使用字段来获取对应的权限id集合
        QFilter dataRuleForBdProp = getDataRuleForBdProp(entityNumber, appId, useOrgFieldKey, "47150e89000000ac");
        if (dataRuleForBdProp == null) {
            return null;
        }

        // 通过权限条件获取到对应的组织id集合
        DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet("DataValidateServiceHelper.getF7UseOrgCtrl", "id", new QFilter[]{dataRuleForBdProp});
        List<Long> orgID = new LinkedList<>();
        while (dataSet.hasNext()) {
            orgID.add(dataSet.next().getLong(0));
        }
        // The data set is closed once all org ids have been read.
        dataSet.close();
        // 再通过组织id集合来获取对应使用组织的基础数据过滤条件
        QFilter qFilter = getBaseDataQFilter(baseEntityId, orgID, true);
        MethodUtil.printQfilters(new QFilter[]{qFilter}, "getF7UseOrgCtrl_" + baseEntityId + "_filter");
        return qFilter;
    }

    /**
     * 公式中变量若存在，拼接VarValues的值
     *
     * @param vars
     * @param varValues
     * @param entry
     */
    public static void containsKey(Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        //$变量大小写处理
        vars.forEach(tempKey -> {
            // Each formula variable is compared with the entry key ignoring case, and the
            // variable's own spelling is kept as the map key.
            if (tempKey.equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, entry.getValue());
            } else if (tempKey.contains(".")) {
                // For a dotted variable, only the part before the first dot must match; the value
                // is cast to JSONObject and read by the rest. For example, vars {"Org.name"} and
                // entry "org" with {"name":"HQ"} store "Org.name" as "HQ".
                if (tempKey.split("\\.", 2)[0].equalsIgnoreCase(entry.getKey())) {
                    varValues.put(tempKey, (((JSONObject) entry.getValue()).get(tempKey.split("\\.", 2)[1])));
                }
            }
        });
    }


    /**
     * 目前bd的筛选条件是在 主字段上，如 组织：01，条件时能发现是 组织.name ，所以引用字段拼接 .name
     *
     * @param fieldKey
     * @param baseDataFormat
     * @param bdFieldMainPropName
     * @return
     */
    public static String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        // 名称+编码时不拼接，否则需要确定引用字段
        if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
            // The format key selects the base data property; a primary key property maps to "id",
            // and any other value is cast to String.
            Object val = bdFieldMainPropName.get(baseDataFormat);
            String propName;
            if (val instanceof PKFieldProp) {
                propName = "id";
            } else {
                propName = (String) val;
            }
            // For example, fieldKey "org" with a format mapping to "number" becomes "org.number";
            // "number_name" leaves the key unchanged.
            fieldKey = fieldKey.concat(".").concat(propName);
        }
        return fieldKey;
    }

    /**
     * 当前实体在单据中，新增时，单据状态只能是无、A（暂存）、C（审核）；更新时 只有系统中单据状态为A（暂存）的单据可以更新，且只能更新为A（暂存）、C（已审核）
     */
    public static void dealBillstatusJudge(List<ImportBillData> billDataList, ImportContext importContext, DynamicObject currentBill) {
        // 判断导入模板中哪些实体是单据
        Map<String, Boolean> billMap = Maps.newHashMapWithExpectedSize(6);
        // 收集属于单据（非基础资料）的实体
        importContext.getEntityIdToUniqueValMap().forEach((key, value) -> {
            // Only entities that are bill types and not base data types are recorded, so base data
            // rows skip the status check.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(key);
            if (dataEntityType instanceof BillEntityType && !(dataEntityType instanceof BasedataEntityType)) {
                billMap.put(key, true);
            }
        });
        String billStatus=null;
        // The status of the existing bill is read only when a bill was passed in and has a
        // billstatus property.
        if(currentBill!=null&&currentBill.containsProperty("billstatus")){
            billStatus= currentBill.getString("billstatus");
        }
        // Copied to an effectively final variable so the lambda below can use it.
        String finalBillStatus = billStatus;
        billDataList.forEach(billData -> {
            for (Map.Entry<String, Object> next : billData.getData().entrySet()) {
                // Entries whose entity is not a bill are skipped.
                if (!billMap.containsKey(next.getKey())) {
                    continue;
                }
                // Maps the text entered in the billstatus cell to its combo value code for this
                // entity.
                Map<String, String> comboValueKey = MethodUtil.getComboValueKey(next.getKey(), "billstatus");
                // A single JSONObject is the bill header, which uses the bill's op type and row
                // range.
                if (next.getValue() instanceof JSONObject) {
                    JSONObject object = (JSONObject) next.getValue();
                    Integer startIndex = billData.getStartIndex();
                    Integer endIndex = billData.getEndIndex();
                    if ("new".equals(billData.getOpType())){
                        newBillstatusJudge(next.getKey(), object, startIndex, endIndex,comboValueKey,importContext);
                    } else if ("update".equals(billData.getOpType())){
                        // Without an existing bill status, update rows are not checked at all.
                        if (finalBillStatus !=null){
                            updateBillstatusJudge(next.getKey(), object,finalBillStatus, startIndex, endIndex,comboValueKey,importContext);
                        }
                    }
                } else if (next.getValue() instanceof JSONArray) {
                    // A JSONArray holds entry rows, each carrying its own $startIndex, $endIndex
                    // and $opType.
                    JSONArray rows = (JSONArray) next.getValue();
                    for (Object row : rows) {
                        JSONObject object = (JSONObject) row;
                        Integer startIndex = (Integer) object.get("$startIndex");
                        Integer endIndex = (Integer) object.get("$endIndex");
                        if ("new".equals(object.get("$opType"))){
                            newBillstatusJudge(next.getKey(), object, startIndex, endIndex,comboValueKey,importContext);
                        } else if ("update".equals( billData.getOpType())){
                            if (finalBillStatus !=null){
                                updateBillstatusJudge(next.getKey(), object,finalBillStatus, startIndex, endIndex,comboValueKey,importContext);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A blank billstatus passes; a value mapping to A or C passes; anything else, including text
     * missing from the combo map (null code), logs error 33.
     */
    private static void newBillstatusJudge(String entityName, JSONObject object, Integer startIndex, Integer endIndex, Map<String, String> comboValueKey, ImportContext importContext) {
        String billstatus = object.getString("billstatus");
        ImportLog importLog = importContext.getImportLog();
        // The sheet-to-entity map is reversed on each call to find the sheet name for the log.
        Map<String, String> entitySheetNameMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
        if (StringUtils.isNotEmpty(billstatus)) {
            String val = comboValueKey.get(billstatus);
            if (!"A".equals(val) && !"C".equals(val)) {
                // 新增时，单据状态只能是A（暂存）、C（审核）；
                DataValidateServiceHelper.writeRowErrorLog(33, importLog, entitySheetNameMap.get(entityName), startIndex, endIndex, startIndex);
            }
        }
    }

    /**
     * If the existing bill is not in status A, error 34 is logged no matter what the row holds. If
     * it is A, a non-blank row value must map to A or C, or error 35 is logged. For example, an
     * existing status of "C" always gives 34.
     */
    private static void updateBillstatusJudge(String entityName, JSONObject object,String billStatus, Integer startIndex, Integer endIndex, Map<String, String> comboValueKey, ImportContext importContext) {
        ImportLog importLog = importContext.getImportLog();
        Map<String, String> entitySheetNameMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
        if ("A".equals(billStatus)){
            String billstatus = object.getString("billstatus");
            if (StringUtils.isNotEmpty(billstatus)) {
                String val = comboValueKey.get(billstatus);
                if (!"A".equals(val) && !"C".equals(val)) {
                    // 更新时 单据状态只能更新为 A（暂存）、C（已审核）状态
                    DataValidateServiceHelper.writeRowErrorLog(35, importLog, entitySheetNameMap.get(entityName), startIndex, endIndex, startIndex);
                }
            }
        }else{
            // 更新时 只能更新A（暂存）状态的数据
            DataValidateServiceHelper.writeRowErrorLog(34, importLog, entitySheetNameMap.get(entityName), startIndex, endIndex, startIndex);
        }
    }
}
