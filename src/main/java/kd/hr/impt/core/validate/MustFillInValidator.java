package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 必录字段校验（ValidatorEnum.MUST_FILL_IN_VALIDATOR）：新增数据的必录字段无值时报错误码0。
 * 更新数据未填写的字段表示不修改，不校验
 */
public final class MustFillInValidator extends InnerValidateHandler {

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        Map<String, List<IDataEntityProperty>> mustFillInFields = getDataValidateParams().getEntity2MustFillInFields();
        // Delete templates need no required values, so nothing is checked for them.
        if (billDataList == null || !isEnable() || mustFillInFields == null || getDataValidateParams().isDeleteTemplate()) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((entity, value) -> {
                List<IDataEntityProperty> fields = mustFillInFields.get(entity);
                // Entities with no required-field list, including those missing from the template
                // configuration, are skipped.
                if (fields == null) {
                    return;
                }
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        String opType = ((JSONObject) row).getString("$opType");
                        // A row's own $opType overrides the bill's op type, so update rows inside
                        // a new bill are not checked.
                        checkRow(billData, entity, (JSONObject) row, fields, opType == null ? billData.getOpType() : opType, importLog);
                    }
                } else {
                    checkRow(billData, entity, (JSONObject) value, fields, billData.getOpType(), importLog);
                }
            });
        }
    }

    private void checkRow(ImportBillData billData, String entity, JSONObject row, List<IDataEntityProperty> fields,
                          String opType, ImportLog importLog) {
        if ("update".equals(opType)) {
            return;
        }
        for (IDataEntityProperty field : fields) {
            IDataEntityType parent = field.getParent();
            // Fields whose parent is missing or is the main entity are read from the row itself;
            // all others are read from the parent entry's rows.
            if (parent == null || parent instanceof MainEntityType) {
                checkValue(billData, entity, row, field, importLog);
            } else {
                // 分录字段：逐行检查该分录的数据
                JSONArray entryRows = row.getJSONArray(parent.getName());
                // When the entry array is absent, its required fields are not reported.
                if (entryRows != null) {
                    entryRows.forEach(entryRow -> checkValue(billData, entity, (JSONObject) entryRow, field, importLog));
                }
            }
        }
    }

    private void checkValue(ImportBillData billData, String entity, JSONObject row, IDataEntityProperty field, ImportLog importLog) {
        Object value = row.get(field.getName());
        // Blank strings, empty arrays and empty objects all count as missing; "0" or false count
        // as filled.
        boolean empty = value == null || StringUtils.isBlank(String.valueOf(value))
                || (value instanceof JSONArray && ((JSONArray) value).isEmpty())
                || (value instanceof JSONObject && ((JSONObject) value).isEmpty());
        if (empty) {
            String cellIndex = getCellIndex(field.getName(), entity);
            String cellName = getCellName(cellIndex, entity);
            // Error code 0. A row without $excelIndex is reported with index 0 from getIntValue.
            DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), row.getIntValue("$excelIndex"), cellIndex,
                    cellName == null ? field.getDisplayName().getLocaleValue() : cellName);
        }
    }
}
