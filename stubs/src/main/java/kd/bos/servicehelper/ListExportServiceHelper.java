// Stand-in for the host platform: the list export (queries an entity's records and lets its list plugins see the export).
package kd.bos.servicehelper;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class ListExportServiceHelper {

    /** The entity's records, returned after afterQueryOfExport has run on each list plugin named in its metadata. */
    public static DynamicObject[] export(String entityNumber) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, "", null);
        for (String name : EntityMetadataCache.getDataEntityType(entityNumber).getListPlugins()) {
            ((HRDataBaseList) TypesContainer.createInstance(name)).afterQueryOfExport(new AfterQueryOfExportEvent());
        }
        return rows;
    }
}
