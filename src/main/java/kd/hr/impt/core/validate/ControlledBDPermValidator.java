/*
 * Checks during import that each bill only references organisations and controlled base data the
 * current user may use, and records each failure as a row error in the import log instead of
 * throwing. validate passes every entity value of each bill through handleBaseDataCtrl. That
 * method compares the main business organisation with the permitted business units, or hands off
 * to checkOrgPermForHasAllPerm for an organisation-function check when the unit list starts with
 * -2. Unless a delete template is being imported, controlBDF7Validate then checks every base-data
 * reference flagged as controlled, through checkControlledRefBD. Permission lists come from the
 * shared BaseDataContainer, and organisation-function answers are cached in its main-org
 * permission map across bills.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 受控基础资料权限校验器
 */
public final class ControlledBDPermValidator extends InnerValidateHandler
{
    private static final Log LOGGER = LogFactory.getLog(ControlledBDPermValidator.class);

    /**
     * One OrgService per validator instance; only checkOrgPermForHasAllPerm calls it, and only
     * when its cache has no answer yet.
     */
    private OrgService service = new OrgService();

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog)
    {
        // A null or empty batch returns before the enable flag is even consulted.
        if (billDataList == null || billDataList.size() == 0)
        {
            return;
        }
        // A disabled validator leaves the import log untouched.
        if (!isEnable())
        {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // Stored records keyed by primary key; a bill with a pkId gets its stored record passed
        // down, which the delete-template branch needs to read the saved main organisation.
        Map<Object, DynamicObject> existsEntityDyMap = getDataValidateParams().getBaseDataContainer()
                .getExistsEntityDyMap();
        for (ImportBillData billData : billDataList)
        {
            Map<String, Object> data = billData.getData();

            // Each key is an entity number and each value is either one JSON object or a JSON
            // array of row objects; both shapes reach handleBaseDataCtrl as single JSONObjects
            // with the same stored record.
            data.forEach((entity, jsonValue) -> {
                // Metadata is fetched once per entity key and reused for every row under that key.
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                if (jsonValue instanceof JSONArray)
                {
                    for (Object row : (JSONArray) jsonValue)
                    {
                        handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject) row,
                                billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()),
                                entityType);
                    }
                }
                else
                {
                    handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject) jsonValue,
                            billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()), entityType);
                }
            });
            // Controlled references are checked only for normal imports; a delete template runs
            // just the per-entity checks above.
            if (!getDataValidateParams().isDeleteTemplate())
            {
                controlBDF7Validate(importLog, baseDataContainer, billData);
            }
        }
    }

    /**
     * Scans every base-data value collected for the bill and checks those carrying the
     * $isBaseDataCtrl marker. A single object is checked directly. For an array only the first
     * element is tested for the marker, and when it has it every element is checked, so a
     * multi-value field holding [marked, unmarked] checks both entries.
     */
    private void controlBDF7Validate(ImportLog importLog, BaseDataContainer baseDataContainer,ImportBillData billData){
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        for(Object basedata :allBaseDataJson.values())
        {
            if(basedata instanceof JSONObject && ((JSONObject)basedata).containsKey("$isBaseDataCtrl")){
                checkControlledRefBD(importLog,billData,baseDataContainer,(JSONObject)basedata);
            }
            else if (basedata instanceof JSONArray && ((JSONArray) basedata).getJSONObject(0).containsKey("$isBaseDataCtrl")) {
                JSONArray basedataJsonArray = (JSONArray) basedata;
                basedataJsonArray.forEach(jsonObject -> {
                    checkControlledRefBD(importLog,billData,baseDataContainer,(JSONObject)jsonObject);
                });
            }
        }

    }

    /**
     * Checks one row's main business organisation. getPermMainBU supplies the permitted business
     * unit ids, and the first entry picks the path: -2 defers to the organisation-function check,
     * while any other value means the row's organisation id must be in the list. The
     * extra-unique-field map is taken with computeIfAbsent, which also registers an empty map for
     * the entity in the shared source map. When the source is empty, the local map stays empty and
     * later get calls return null.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleBaseDataCtrl(ImportLog importLog, BaseDataContainer baseDataContainer, ImportBillData billData,
                                    JSONObject data, DynamicObject dy, MainEntityType entityType)
    {

        String entityNumber = entityType.getName();//获取实体编号
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(entityNumber, val -> Maps.newHashMapWithExpectedSize(0));
        }
        //主业务组织校验
        JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
        // The list must hold at least one id, since its first entry is read right after.
        List<Long> permBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
        //首个组织主键为 -2 时走下方的组织职能校验,否则按权限业务单元校验
        if (permBU.get(0).longValue() != -2L)
        {
            // For a delete template the imported value is ignored and the stored record's main
            // organisation is compared instead, so dy must be present. The error names only the
            // bill's start row, with no cell.
            if (getDataValidateParams().isDeleteTemplate())
            {
                DynamicObject mainOrgDy = dy.getDynamicObject(entityType.getMainOrg());
                if (!permBU.contains(mainOrgDy.getLong("id")))
                {
                    //当前记录的主业务组织无业务单元权限,当前记录无权删除
                    DataValidateServiceHelper.writeRowErrorLog(10,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            billData.getStartIndex()
                    );
                }
            }
            else if (mainOrgValue == null || !permBU.contains(mainOrgValue.getLong("id")))
            {
                // Reached when the row has no main organisation or its id is outside the permitted
                // units; e.g. permitted [101, 102] with imported id 103 reports, while id 102
                // passes.
                String cellIndex;
                //获取主业务组织字段所在的列,非空且无权限,根据主业务组织字段所在的列
                if (mainOrgValue == null)
                {
                    cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                }
                else
                {
                    // $basedataFieldKey names the template column the value came from; without it
                    // the cell is located by the entity's main-org property.
                    String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                    if (StringUtils.isEmpty(mainOrgFieldKey))
                    {
                        cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                    }
                    else
                    {
                        cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
                    }
                }

                //导入值：主业务组织无值或无字段key时为空
                Object putWhereKey = "";
                // Only a value with a field key gets a display value. The template field's
                // imptattr format and the main property names are looked up by the key's first
                // level, and getPutWhereKey rebuilds the imported text from the value, the current
                // row and any extra unique fields configured for that field.
                if (mainOrgValue != null)
                {
                    Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                    //区分主业务组织字段的key
                    String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                    if (StringUtils.isNotEmpty(mainOrgFieldKey)){
                        //根据主业务组织字段的key来得到主表(单据头/单据体)的字段实例
                        DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(MethodUtil.getLevelOneKey(mainOrgFieldKey));
                        String baseDataFormat = fieldDy.getString("imptattr");

                        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                        Map<String, Object> bdFieldMainPropName =  entityBdFieldMainPropName.get(entityNumber).get(MethodUtil.getLevelOneKey(mainOrgFieldKey));
                        putWhereKey = getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName, data, getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey)), f7ExtUniqueValFieldMap.get(MethodUtil.getLevelOneKey(mainOrgFieldKey)));
                    }
                }
                //正常导入模板时写错误日志，实体无主业务组织字段时不写
                if (StringUtils.isNotBlank(entityType.getMainOrg()))
                {
                    // Code 7 carries the cell index, the column header from getCellName and the
                    // imported value; the row reported is the bill's start row.
                    DataValidateServiceHelper.writeRowErrorLog(7,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            billData.getStartIndex(),
                            cellIndex,
                            getCellName(cellIndex, entityNumber),
                            putWhereKey);
                }
            }
        }
        //有主业务组织字段并且导入数据有权限,进一步校验组织和数据是否有权限
        else
        {
            // On the -2 path a row without a main-organisation value reports nothing.
            if (mainOrgValue != null)
            {
                checkOrgPermForHasAllPerm(importLog, baseDataContainer, billData, data, entityType);
            }
        }
    }

    /**
     * Checks one controlled base-data reference against the ids the user may reference. The
     * permitted list is looked up by base-data entity and use organisation, and falls back to the
     * current user id when the container has no list for that organisation. If neither lookup
     * yields a list, nothing is reported. Otherwise an id missing from the list fails: list [5, 8]
     * with id 7 writes code 7, while id 8 passes.
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData,
                                      BaseDataContainer baseDataContainer,
                                      JSONObject basedata)
    {
        // The owning entity number, not the bill's main entity, keys the extra-unique-field map,
        // the template field config and the row data used below.
        String entityNum = basedata.getString("$basedataBelongEntity");
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(entityNum, val -> Maps.newHashMapWithExpectedSize(0));
        }
        String baseDataEntity = basedata.getString("$basedataentity");
        Long useOrgId = basedata.getLong("$useOrgId");//使用组织id
        Long bdId = basedata.getLong("id");//受控记录id
        // A missing use organisation is looked up as organisation 0 rather than skipped, and the
        // reference is logged.
        if(useOrgId == null){
            useOrgId = 0L;
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),useOrgId is null,basedata:{}",basedata);
        }
        // A blank base-data entity is only logged; the permission lookup still runs with it.
        if(StringUtils.isBlank(baseDataEntity)){
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),baseDataEntity is null,basedata:{}",basedata);
        }
        LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),entityNumber:{},useOrgId:{},bdId:{}",baseDataEntity,useOrgId,bdId);
        List<Long> controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity, useOrgId);
        if (controlledBDPermIds == null) {
            controlledBDPermIds =baseDataContainer.getControlledBDPermTable(baseDataEntity, RequestContext.get().getCurrUserId());
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),currUserId:{}",RequestContext.get().getCurrUserId());
        }
        //如果受控table中没有该受控记录，表明该记录没有权限
        if (controlledBDPermIds != null && !controlledBDPermIds.contains(bdId)) {
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),controlledBDPermIds:{}",controlledBDPermIds);
            // The cell is resolved against the bill's main entity while the field config is read
            // for the owning entity; the error row is this reference's own $excelIndex, not the
            // bill's start row.
            String cellIndex = this.getCellIndex(basedata.getString("$basedataFieldKey"),
                    billData.getMainEntityId());
            Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
            String fieldKey = basedata.getString("$basedataFieldKey");
            DynamicObject fieldDy = tplFieldConfig.get(entityNum).get(MethodUtil.getLevelOneKey(fieldKey));
            String baseDataFormat = fieldDy.getString("imptattr");
            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
            Map<String, Object> bdFieldMainPropName =  entityBdFieldMainPropName.get(entityNum).get(MethodUtil.getLevelOneKey(fieldKey));
            DataValidateServiceHelper.writeRowErrorLog(7,
                    importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                    basedata.getIntValue("$excelIndex"), cellIndex,
                    this.getCellName(cellIndex, billData.getMainEntityId()),
                    getPutWhereKey(basedata, baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(entityNum), getExtF7UniqueVal(entityNum, MethodUtil.getLevelOneKey(fieldKey)), f7ExtUniqueValFieldMap.get(MethodUtil.getLevelOneKey(fieldKey))));
        }
    }

    /**
     * 检查主业务组织是否具备导入实体对应的组织职能
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkOrgPermForHasAllPerm(
            ImportLog importLog,
            BaseDataContainer baseDataContainer,
            ImportBillData billData,
            JSONObject data, MainEntityType entityType)
    {
        //获取实体编号
        String entityNumber = entityType.getName();
        // Same extra-unique-field lookup as in handleBaseDataCtrl, including registering an empty
        // map for an unseen entity.
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(entityNumber, val -> Maps.newHashMapWithExpectedSize(0));
        }

        JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
        if (mainOrgValue != null)
        {
            Long orgid = mainOrgValue.getLong("id");
            //主业务组织无 id 时不校验
            if (orgid == null)
            {
                return;
            }
            // Answers are cached per permission function id and organisation id, so repeated pairs
            // reuse the stored result; e.g. ten rows with organisation 100 for the same entity
            // call checkOrgFunction once.
            String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNumber);
            Map<Object, Boolean> map = baseDataContainer.getMainOrgPerm().computeIfAbsent(permOrgFuncId, val -> Maps.newConcurrentMap());
            Boolean ret = map.get(orgid);
            if (ret == null)
            {
                ret = service.checkOrgFunction(orgid, permOrgFuncId);
                map.put(orgid, ret);
                LOGGER.info("checkOrgPermForHasAllPerm_orgid=" + orgid + ",ret=" + ret);
            }
            // Only a denied organisation function writes code 7, reported at the bill's start row.
            if (ret == false)
            {
                String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                String cellIndex;
                // A blank field key falls back to the main-org property, both for the cell and
                // for the config lookup below.
                if (StringUtils.isBlank(mainOrgFieldKey))
                {
                    cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                    mainOrgFieldKey = entityType.getMainOrg();
                }
                else
                {
                    cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
                }

                // Unlike handleBaseDataCtrl, the display value is always rebuilt here, and the row
                // data passed is the bill's data under the entity number rather than the current
                // row object.
                Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(MethodUtil.getLevelOneKey(mainOrgFieldKey));
                String baseDataFormat = fieldDy.getString("imptattr");
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName =  entityBdFieldMainPropName.get(entityNumber).get(MethodUtil.getLevelOneKey(mainOrgFieldKey));
                DataValidateServiceHelper.writeRowErrorLog(7,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        billData.getStartIndex(),
                        cellIndex,
                        getCellName(cellIndex, entityNumber),
                        getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(entityNumber), getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey)), f7ExtUniqueValFieldMap.get(MethodUtil.getLevelOneKey(mainOrgFieldKey))));
            }
        }
    }

    /**
     * Returns the extra unique field names configured for one field of an entity, split on commas.
     * The commons-lang split drops empty tokens and returns null for null input, so "number,name"
     * gives [number, name], ",name" gives [name] and an unconfigured field gives null. An empty
     * map, or no entry for the entity, also yields null.
     */
    private String[] getExtF7UniqueVal(String mainEntityNum, String fieldNum) {
        Map<String, Map<String, String>> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(mainEntityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return StringUtils.split(entityMap.get(fieldNum), ",");
            }
        }
        return null;
    }

}
