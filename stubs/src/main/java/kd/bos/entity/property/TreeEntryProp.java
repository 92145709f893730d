// Stand-in for the host platform: a tree entry (rows with pid).
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
