// Stand-in for the host platform: org queries.
package kd.bos.org.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgService {

    /**
     * Whether the org has the business function: true when the stand-in entity perm_orgfunc has no record
     * of that function, else when one of its records names the org.
     */
    public boolean checkOrgFunction(Long orgId, String orgFunctionId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("perm_orgfunc", "org,bizfunction",
                new QFilter[]{new QFilter("bizfunction", "=", orgFunctionId)});
        return records == null || records.length == 0
                || Arrays.stream(records).anyMatch(r -> orgId != null && r.getLong("org") == orgId);
    }
}
