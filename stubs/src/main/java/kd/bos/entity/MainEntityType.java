// Stand-in for the host platform: the type of a main entity, read from metadata/<number>.json by EntityMetadataCache.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    LocaleString displayName;
    String mainOrg;
    String appId;
    List<String> opPlugins = new ArrayList<>();
    List<String> listPlugins = new ArrayList<>();
    private volatile Map<String, IDataEntityProperty> allFields;
    private volatile Map<String, DynamicObjectType> allEntities;

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The key of the main org field, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    /** The app of the entity ("appId" of the metadata file), or null. */
    public String getAppId() {
        return appId;
    }

    /** Class names of the operation plugins ("opPlugins" of the metadata file). */
    public List<String> getOpPlugins() {
        return opPlugins;
    }

    /** Class names of the list plugins ("listPlugins" of the metadata file). */
    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Every field of the header and of all entries by name (the header's wins on a clash); entries themselves excluded. */
    public Map<String, IDataEntityProperty> getAllFields() {
        if (allFields == null) {
            collect();
        }
        return allFields;
    }

    /** This type and every entry row type, by entity / entry key. */
    public Map<String, DynamicObjectType> getAllEntities() {
        if (allEntities == null) {
            collect();
        }
        return allEntities;
    }

    private synchronized void collect() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        collect(this, fields, entities);
        allEntities = Collections.unmodifiableMap(entities);
        allFields = Collections.unmodifiableMap(fields);
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields, Map<String, DynamicObjectType> entities) {
        entities.put(type.getName(), type);
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                entries.add((EntryProp) prop);
            } else {
                fields.putIfAbsent(prop.getName(), prop);
            }
        }
        for (EntryProp entry : entries) {
            collect(entry.getDynamicCollectionItemPropertyType(), fields, entities);
        }
    }
}
