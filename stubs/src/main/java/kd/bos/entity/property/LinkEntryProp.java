// Stand-in for the host platform: a link entry.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
