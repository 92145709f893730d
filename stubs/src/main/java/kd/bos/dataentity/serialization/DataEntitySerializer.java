// Stand-in for the host platform: a DynamicObject to JSON text and back (the type is given when reading).
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;

public final class DataEntitySerializer {

    /** JSON of the values: references and rows as nested objects, dates as epoch millis, texts as {lang: text}. */
    public static String serializerToString(DynamicObject obj) {
        return JSON.toJSONString(toMap(obj), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        obj.snapshot().forEach((key, value) -> map.put(key, toPlain(value)));
        return map;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            return toMap((DynamicObject) value);
        }
        return value instanceof Date ? ((Date) value).getTime() : value;
    }

    /** Reads the text of serializerToString back into a DynamicObject of that type. */
    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        return fromMap(JSON.parseObject(text), type);
    }

    private static DynamicObject fromMap(JSONObject map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(entry.getKey());
            obj.set(entry.getKey(), toValue(prop, entry.getValue(), obj));
        }
        return obj;
    }

    private static Object toValue(IDataEntityProperty prop, Object raw, DynamicObject owner) {
        if (raw instanceof JSONArray && (prop instanceof EntryProp || prop instanceof MulBasedataProp)) {
            boolean entry = prop instanceof EntryProp;
            DynamicObjectType rowType = entry ? ((EntryProp) prop).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = entry ? new DynamicObjectCollection() : new MulBasedataDynamicObjectCollection();
            for (Object item : (JSONArray) raw) {
                DynamicObject row = fromMap((JSONObject) item, rowType);
                row.setParent(owner);
                rows.add(row);
            }
            return rows;
        }
        if (raw instanceof JSONObject && (prop instanceof IBasedataField || prop instanceof RefBillProp)) {
            DynamicObjectType refType = prop instanceof RefBillProp
                    ? EntityMetadataCache.getDataEntityType(((RefBillProp) prop).getBillEntityId())
                    : ((IBasedataField) prop).getComplexType();
            return fromMap((JSONObject) raw, refType);
        }
        return convertValue(prop, raw);
    }

    /** The stored form of a JSON value: Long, Integer, BigDecimal, java.util.Date (from epoch millis), LocaleString. */
    private static Object convertValue(IDataEntityProperty prop, Object raw) {
        if (prop instanceof MuliLangTextProp && raw instanceof Map) {
            LocaleString text = new LocaleString();
            ((Map<?, ?>) raw).forEach((lang, value) -> text.put(String.valueOf(lang), value == null ? null : value.toString()));
            return text;
        }
        if (!(raw instanceof Number)) {
            return raw;
        }
        Number number = (Number) raw;
        if (prop instanceof LongProp) {
            return number.longValue();
        }
        if (prop instanceof IntegerProp || prop instanceof TimeProp) {
            return number.intValue();
        }
        if (prop instanceof DecimalProp) {
            return new BigDecimal(number.toString());
        }
        return prop instanceof DateTimeProp ? new Date(number.longValue()) : raw;
    }
}
