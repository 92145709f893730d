// Stand-in for the host platform: deep copy of a DynamicObject.
package kd.bos.dataentity.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class OrmUtils {

    /**
     * An independent deep copy (entry rows, referenced objects, texts, dates); with clearPrimaryKeyValue
     * the "id" of the object and of its entry rows is left unset (reads as 0).
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored in this stub, so every value that was set gets copied; in the
        // platform, true limits the copy to properties stored in the database.
        return copy(source, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : source.snapshot().entrySet()) {
            if (!(clearPk && "id".equals(entry.getKey()))) {
                copy.set(entry.getKey(), copyValue(entry.getValue(), clearPk, copy));
            }
        }
        return copy;
    }

    private static Object copyValue(Object value, boolean clearPk, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = value instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject rowCopy = copy(row, clearPk);
                rowCopy.setParent(owner);
                rows.add(rowCopy);
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, false);
        }
        if (value instanceof LocaleString) {
            LocaleString text = new LocaleString();
            text.putAll((LocaleString) value);
            return text;
        }
        return value instanceof Date ? ((Date) value).clone() : value;
    }
}
