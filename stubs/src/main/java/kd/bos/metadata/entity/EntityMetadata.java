// Stand-in for the host platform: the design metadata of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final Entity rootEntity;

    public EntityMetadata(String entityNumber) {
        this.rootEntity = new Entity(entityNumber);
    }

    public Entity getRootEntity() {
        return rootEntity;
    }
}
