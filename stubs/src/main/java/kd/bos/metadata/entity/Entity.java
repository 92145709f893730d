// Stand-in for the host platform: the root entity element of an entity's design metadata.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Entity {

    private final String number;

    Entity(String number) {
        this.number = number;
    }

    /** From the record of the stand-in entity perm_dimension (entity, publishapps, datadimensionfield); null when there is none. */
    public PermissionDimension getPermissionDimension() {
        DynamicObject[] records = BusinessDataServiceHelper.load("perm_dimension", "entity,publishapps,datadimensionfield",
                new QFilter[]{new QFilter("entity", "=", number)});
        if (records == null || records.length == 0) {
            return null;
        }
        return new PermissionDimension(records[0].getString("publishapps"), records[0].getString("datadimensionfield"));
    }
}
