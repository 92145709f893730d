// Stand-in for the host platform: entity types read from the classpath files metadata/<number>.json, cached.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PropertyFactory;
import kd.bos.exception.KDBizException;

public final class EntityMetadataCache {

    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, RefEntityType> REF_TYPES = new ConcurrentHashMap<>();

    /** The full type: RefEntityType for "basedata", BillEntityType for "bill", else MainEntityType. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(entityNumber);
                if (type == null) {
                    type = build(entityNumber, false, null);
                    TYPES.put(entityNumber, type);
                }
            }
        }
        return type;
    }

    /** A type of the same kind with "id" and only the named fields (first segment of a dotted name). */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> fields) {
        Set<String> only = new HashSet<>();
        for (String field : fields) {
            only.add(field.split("\\.")[0]);
        }
        return build(entityNumber, getDataEntityType(entityNumber) instanceof RefEntityType, only);
    }

    /** The entity seen as a referenced entity (what base-data fields give as complex type); internal to the stand-in. */
    public static RefEntityType getRefEntityType(String entityNumber) {
        MainEntityType type = getDataEntityType(entityNumber);
        if (type instanceof RefEntityType) {
            return (RefEntityType) type;
        }
        return REF_TYPES.computeIfAbsent(entityNumber, number -> (RefEntityType) build(number, true, null));
    }

    private static MainEntityType build(String number, boolean asRef, Collection<String> only) {
        JSONObject meta = FILES.computeIfAbsent(number, EntityMetadataCache::read);
        String kind = meta.getString("kind");
        MainEntityType type;
        if (asRef || "basedata".equals(kind)) {
            RefEntityType ref = new RefEntityType(number);
            ref.numberProperty = meta.getString("numberProperty") != null ? meta.getString("numberProperty") : "number";
            ref.nameProperty = meta.getString("nameProperty") != null ? meta.getString("nameProperty") : "name";
            type = ref;
        } else {
            type = "bill".equals(kind) ? new BillEntityType(number) : new MainEntityType(number);
        }
        type.displayName = new LocaleString(meta.getString("name") != null ? meta.getString("name") : number);
        type.mainOrg = meta.getString("mainOrg");
        type.appId = meta.getString("appId");
        if (meta.getJSONArray("opPlugins") != null) {
            type.opPlugins = meta.getJSONArray("opPlugins").toJavaList(String.class);
        }
        if (meta.getJSONArray("listPlugins") != null) {
            type.listPlugins = meta.getJSONArray("listPlugins").toJavaList(String.class);
        }
        PropertyFactory.add(type, "id", "string".equals(meta.getString("pkType")) ? new PKFieldProp() : new LongProp());
        PropertyFactory.addFields(type, meta.getJSONArray("fields"), only);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (type.mainOrg == null && prop instanceof MainOrgProp) {
                type.mainOrg = prop.getName();
            }
        }
        return type;
    }

    private static JSONObject read(String number) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("实体元数据不存在：" + number);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("实体元数据读取失败：" + number + "，" + e.getMessage());
        }
    }
}
