/*
 * Import validator that runs in the BEFORE phase and visits every cell of every imported row. Each
 * cell value is cast to a JSONObject and its controlFlag and cusfield strings are read. cusfield
 * is tested for blankness only when controlFlag is exactly "Y".
 */
package kd.hr.impt.formplugin.sittest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * hr-hies-import
 * sitTest 组合字段校验(是否必录[自定义字段为{长文本类型字段,文本字段}])的校验器
 *
 *
 **/
@ExcludeFromJacocoGeneratedReport
public class ControlCusFieldMustInputValidatorHandler extends AbstractValidateHandler {
    private static final String entityName1 = "lc_importtest1";
    private static final String entityName2 = "lc_importtest2";

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // The import framework reads this role to decide at which stage it invokes the handler.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty list returns at once, so the loop below always has rows to walk.
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        JSONObject.parseArray(JSONObject.toJSONString(billDataList), ImportBillData.class);
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                // Every map value must be a JSONObject. Any other type throws ClassCastException,
                // and this method does not catch it.
                String controlFlag = ((JSONObject) value).getString("controlFlag");
                String cusField = ((JSONObject)value).getString("cusfield");
                // The literal comes first, so a null controlFlag just fails the test. For example,
                // null or "y" skips the blank check.
                if(("Y").equals(controlFlag)){
                    if(StringUtils.isBlank((cusField))) {
                    }
                }
            });
        }
    }


}
