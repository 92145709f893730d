// Stand-in for the host platform: the row type of a tree entry (rows have a "pid").
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class TreeEntryType extends EntryType {

    public TreeEntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
