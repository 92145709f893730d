// Stand-in for the host platform: permission queries.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    /** The orgs of the stand-in entity perm_userorg (user, entity, org) for the user and entity; all orgs when there is none. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber, String permItemId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("perm_userorg", "user,entity,org",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber)});
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject record : records == null ? new DynamicObject[0] : records) {
            orgs.add(record.getLong("org"));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
