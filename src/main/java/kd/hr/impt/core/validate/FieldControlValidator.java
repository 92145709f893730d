/*
 * Reports each imported cell whose field the user may not import, writing one error per
 * occurrence. validate does nothing for delete templates; otherwise it fetches each entity's set
 * of non-permitted fields and passes every row, or each element of an N-level JSONArray, to
 * getErrCollect. getErrCollect searches the row and then its entry rows for those fields and logs
 * the cell with the row's $excelIndex.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * @Description 校验有无导入权限字段列表
 */
@ExcludeFromJacocoGeneratedReport
public final class FieldControlValidator extends InnerValidateHandler {
    public FieldControlValidator() {
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        if (!isEnable()) {
            return;
        }
        //非控制删除模板时，才会取列权限标识字段
        if (getDataValidateParams().isDeleteTemplate()) {
            return;
        }

        for (ImportBillData billData : billDataList) {
            // key : 导入实体标识
            // value : 该实体的导入数据
            billData.getData().forEach((key, value) -> {
                //该实体的无权限字段集合
                Set<String> nonFieldPerm = getDataValidateParams().getNonFieldPermMap(key);
                // Entities with no restricted fields are skipped; the return only ends this
                // entity's lambda call.
                if (nonFieldPerm == null || nonFieldPerm.size() == 0) {
                    return;
                }
                //N级数据处理
                if (value instanceof JSONArray) {
                    for (Object data : (JSONArray) value) {
                        getErrCollect((JSONObject) data, nonFieldPerm, billData, importLog, key);
                    }
                } else {
                    getErrCollect((JSONObject) value, nonFieldPerm, billData, importLog, key);
                }
            });
        }
    }


    @ExcludeFromJacocoGeneratedReport
    private void getErrCollect(JSONObject rowJSON, Collection<String> nonFieldPerm, ImportBillData billData, ImportLog importLog, String entity) {
        nonFieldPerm.forEach(field -> {
            // 当前列字段在单据主实体级别的数据中
            if (rowJSON.containsKey(field)) {
                String cellIndex = getCellIndex(field, entity);
                DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(),
                        rowJSON.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entity));
            } else {
                // 当前列字段不在单据主实体级别的数据中，只有可能在子单据级别的数据中中
                rowJSON.values().stream()
                        .filter(value -> value instanceof JSONArray)
                        .forEach(entryRows -> ((JSONArray) entryRows).forEach(jsonOb -> {
                            // jsonOb是规定的JSONObject格式
                            if (((JSONObject) jsonOb).containsKey(field)) {
                                // The cell is resolved from the field and the owning entity key,
                                // even when the field sits in an entry row.
                                String cellIndex = getCellIndex(field, entity);
                                DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(),
                                        billData.getStartIndex(), billData.getEndIndex(),
                                        ((JSONObject) jsonOb).getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entity));
                            }
                        }));

            }
        });
    }
}
