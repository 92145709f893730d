/*
 * Operation validator registered by LCimporttest1Op. Its validate method fetches the entities
 * being operated on and iterates over them by index.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * hr-hies-import
 * 属性排序test模板校验器
 **/
@ExcludeFromJacocoGeneratedReport
public class LCimporttest1Validator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        for (int i = 0; i < dataEntityArr.length; i++) {

        }
    }

}
