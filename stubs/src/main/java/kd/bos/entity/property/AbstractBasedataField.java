// Stand-in for the host platform: what the base-data field classes share (internal to the stand-in).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public abstract class AbstractBasedataField extends DynamicProperty implements IBasedataField, IFieldHandle {

    String baseEntityId;
    String orgProp;
    boolean showUsed = true;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    @Override
    public boolean isShowUsed() {
        return showUsed;
    }

    /** Loaded from the metadata on first call, then cached by EntityMetadataCache. */
    @Override
    public BasedataEntityType getComplexType() {
        return EntityMetadataCache.getRefEntityType(baseEntityId);
    }
}
