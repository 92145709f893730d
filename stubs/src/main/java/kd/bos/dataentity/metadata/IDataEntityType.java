// Stand-in for the host platform: the shape of a data entity (main entity, entry row, ...).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** The owning type; null for a main entity. */
    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
