// Stand-in for the host platform: a sub-entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
