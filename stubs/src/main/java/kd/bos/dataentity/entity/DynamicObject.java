// Stand-in for the host platform: a data record, i.e. a map of values described by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.time.LocalTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    /**
     * The value of a property, or of a dotted path through references ("org.id", "name.zh_CN").
     * Unset: an entry or multi-select field gets a live empty collection, long 0L, integer 0,
     * boolean false, anything else null.
     */
    public Object get(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        Object value = values.get(name);
        if (prop == null) {
            int dot = name.indexOf('.');
            if (value != null || dot < 0) {
                return value;
            }
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head instanceof LocaleString ? ((LocaleString) head).get(rest) : null;
        }
        if (value != null) {
            return value;
        }
        if (prop instanceof MulBasedataProp) {
            return values.computeIfAbsent(name, k -> new MulBasedataDynamicObjectCollection());
        }
        if (prop instanceof EntryProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection());
        }
        if (prop instanceof LongProp) {
            return 0L;
        }
        if (prop instanceof IntegerProp) {
            return 0;
        }
        return prop instanceof BooleanProp ? Boolean.FALSE : null;
    }

    /** Sets a property, or the end of a dotted path through a reference; a LocalTime on a time field becomes seconds of day. */
    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperties().get(name);
        int dot = name.indexOf('.');
        if (prop == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (prop instanceof TimeProp && value instanceof LocalTime) {
            value = ((LocalTime) value).toSecondOfDay();
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** Never null: a missing value becomes a new LocaleString (a plain text its current-language value), stored back. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        LocaleString text = value == null ? new LocaleString() : new LocaleString(value.toString());
        set(name, text);
        return text;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** A copy of the values set so far, keyed by property name (used by the serializer and OrmUtils). */
    public Map<String, Object> snapshot() {
        synchronized (values) {
            return new HashMap<>(values);
        }
    }
}
