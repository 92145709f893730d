/*
 * Formats a raw text value for display according to its field property. formatValidate picks a
 * branch by property type: combo values go to formatCombo, which caches names in the caller's
 * marksMap; booleans become localized yes or no; digit-only times become hh:mm:ss; and dates are
 * parsed by parseDate and reprinted. Anything else is returned as given.
 */
package kd.hr.hies.business;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TimeProp;

/**
 * 引用sheet附加列的值格式化：下拉值转名称、布尔转是/否、日期按格式输出、时间秒数转时分秒
 */
public class DataTypeHelper {

    /**
     * 按字段值缓存格式化结果（marksMap）的key前缀
     */
    private static final String MARK_PREFIX = "combo#";

    /**
     * A null value or property returns the raw value unchanged; MulComboProp reaches formatCombo
     * through the ComboProp check.
     */
    public Object formatValidate(String fieldKey, String rawValue, IDataEntityProperty property,
            HashMap<String, String> marksMap) {
        if (rawValue == null || property == null) {
            return rawValue;
        }
        if (property instanceof ComboProp) {
            return formatCombo(fieldKey, rawValue, (ComboProp) property, marksMap);
        }
        if (property instanceof BooleanProp) {
            // Only "true" in any case or "1" gives yes; every other text, such as "0" or "yes",
            // gives no.
            boolean value = "true".equalsIgnoreCase(rawValue) || "1".equals(rawValue);
            return value ? ResManager.loadKDString("是", "DataTypeHelper_0", "hrmp-hies-common", new Object[0])
                    : ResManager.loadKDString("否", "DataTypeHelper_1", "hrmp-hies-common", new Object[0]);
        }
        // For example 3725 gives 01:02:05; hours do not wrap, so 90000 gives 25:00:00.
        if (property instanceof TimeProp && rawValue.matches("\\d+")) {
            int seconds = Integer.parseInt(rawValue);
            return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Text that neither date format parses falls through to the raw value.
        if (property instanceof DateProp || property instanceof DateTimeProp) {
            Date date = parseDate(rawValue);
            if (date != null) {
                // A DateProp prints the date only, and a DateTimeProp prints the time as well.
                return new SimpleDateFormat(property instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
            }
        }
        return rawValue;
    }

    /**
     * 下拉值转名称，多选下拉值以逗号分隔；同一字段同一值的名称缓存在marksMap中
     */
    private String formatCombo(String fieldKey, String rawValue, ComboProp property, HashMap<String, String> marksMap) {
        // For example field gender with value 1 uses key combo#gender#1, so one marksMap can serve
        // many fields.
        String markKey = MARK_PREFIX + fieldKey + "#" + rawValue;
        String text = marksMap.get(markKey);
        if (text != null) {
            return text;
        }
        List<String> names = new ArrayList<>(4);
        // Multi-select text is split on commas, and empty pieces such as the leading one in ",1,2"
        // are skipped.
        String[] values = property instanceof MulComboProp ? rawValue.split(",") : new String[]{rawValue};
        for (String value : values) {
            if (value.isEmpty()) {
                continue;
            }
            String name = value;
            // A value with no matching item keeps its raw text.
            for (ValueMapItem item : property.getComboItems()) {
                if (value.equals(item.getValue())) {
                    name = item.getName().getLocaleValue();
                    break;
                }
            }
            names.add(name);
        }
        text = String.join(",", names);
        // The joined names are cached, so later calls with the same field and value skip the item
        // scan.
        marksMap.put(markKey, text);
        return text;
    }

    /**
     * 解析getString得到的日期文本：Timestamp格式或Date.toString格式
     */
    private Date parseDate(String rawValue) {
        try {
            // Accepts text like yyyy-mm-dd hh:mm:ss with optional fractions, and throws
            // IllegalArgumentException otherwise.
            return Timestamp.valueOf(rawValue);
        } catch (IllegalArgumentException e) {
            try {
                // Locale.US lets English day and month names parse whatever the default locale is.
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(rawValue);
            } catch (ParseException ex) {
                return null;
            }
        }
    }
}
