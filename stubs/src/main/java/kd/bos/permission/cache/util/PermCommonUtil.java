// Stand-in for the host platform: permission settings of an entity.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermCommonUtil {

    public static String getPermOrgViewScheme(String entityNumber) {
        return getPermOrgFuncId(entityNumber);
    }

    /** The business function of the entity: from a perm_orgfunc record naming the entity, else "01" (the administrative one). */
    public static String getPermOrgFuncId(String entityNumber) {
        DynamicObject[] records = BusinessDataServiceHelper.load("perm_orgfunc", "bizfunction",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        return records == null || records.length == 0 ? "01" : records[0].getString("bizfunction");
    }
}
