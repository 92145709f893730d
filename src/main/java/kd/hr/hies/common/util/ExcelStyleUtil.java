/*
 * Supplies cell display settings for template columns: a field control map that this code always
 * returns empty, and a date or time pattern chosen from the property type.
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;

/**
 * 模板单元格样式相关
 */
public class ExcelStyleUtil {

    /**
     * 实体表单布局中的字段控件（字段标识 -> 控件）；实体元数据不含表单布局，为空
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityName) {
        return new HashMap<>(0);
    }

    /**
     * 时间、日期、日期时间字段的显示格式；控件未设置格式时取类型默认格式
     */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        // Checks run for time first, then date; any other property, null included, gets the full
        // date-time pattern.
        if (prop instanceof TimeProp) {
            return "HH:mm:ss";
        }
        if (prop instanceof DateProp) {
            return "yyyy-MM-dd";
        }
        return "yyyy-MM-dd HH:mm:ss";
    }
}
