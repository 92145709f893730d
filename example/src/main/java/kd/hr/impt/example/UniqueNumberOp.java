/*
 * Adds a validator to the save operation. For each entity being saved it loads the ids of stored
 * records of the same entity type with the same number. It reports an error when any of them has a
 * different primary key.
 */
package kd.hr.impt.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 示例实体的保存操作插件：编码已被系统中其他记录使用时保存失败
 */
public class UniqueNumberOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new HRDataBaseValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    String number = obj.getString("number");
                    // Only id is loaded, since the check needs nothing else.
                    for (DynamicObject old : BusinessDataServiceHelper.load(obj.getDataEntityType().getName(), "id",
                            new QFilter[]{new QFilter("number", "=", number)})) {
                        // Keys are compared as text, so the record being saved matches itself
                        // whether its key is held as a number or a string.
                        if (!String.valueOf(old.getPkValue()).equals(String.valueOf(obj.getPkValue()))) {
                            addErrorMessage(dataEntity, "编码“" + number + "”已存在。");
                            // Stops after the first clash, giving one message per entity however
                            // many duplicates exist.
                            break;
                        }
                    }
                }
            }
        });
    }
}
