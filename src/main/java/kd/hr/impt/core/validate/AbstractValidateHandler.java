/*
 * Base type for import validators: DataValidateManager calls validate on each bill group and reads
 * setValidatorRole to place a plugin handler before or after its built-in validator.
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * 导入数据校验器基类，校验结果只写入导入日志
 */
public abstract class AbstractValidateHandler {

    /**
     * 相对同类内置校验器的执行顺序，默认在其后
     */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
