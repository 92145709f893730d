// Stand-in for the host platform: base-data control settings.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** True when the entity's data is assigned to orgs: the stand-in entity bd_assign (entity, org, dataid) has records of it. */
    public static boolean checkBaseDataCtrl(String entityNumber) {
        DynamicObject[] records = BusinessDataServiceHelper.load("bd_assign", "entity",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        return records != null && records.length > 0;
    }
}
