// Stand-in for the host platform: reads design metadata; here the metadata id is the entity number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
