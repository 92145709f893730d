/*
 * Import validator for paired time cells that runs in the AFTER phase. For each row it walks the
 * data map, casts each value to a JSONObject and reads end first. It reads start and tests it for
 * blankness only when end is non-blank. An exception in one row is logged, and the loop continues
 * with the next row.
 */
package kd.hr.impt.formplugin.sittest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * hr-hies-import
 * 时间组合型（开始时间跟结束时间俩个不同的单元格，但是都要有值）
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DoubleMustInputValidateHandler extends AbstractValidateHandler {

    private static final Log log = LogFactory.getLog(DoubleMustInputValidateHandler.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }

        for (ImportBillData billData : billDataList) {
            // The try wraps the whole row, so a failure in one cell skips the rest of that row but
            // not later rows.
            try {
                billData.getData().forEach((key, value) -> {

                    String end = ((JSONObject) value).getString("end");
                    if (StringUtils.isBlank(end)) {
                        // This return leaves only the lambda for the current cell, so forEach
                        // moves on to the next key. For example, a blank end means start is never
                        // read.
                        return;
                    }
                    String start = ((JSONObject) value).getString("start");
                    if (StringUtils.isBlank(start)) {
                    }
                });
            } catch (Throwable e) {
                // Throwable is caught, so Errors such as ClassCastException from a non-JSONObject
                // value are logged too.
                log.error(e);
            }
        }
    }
}
