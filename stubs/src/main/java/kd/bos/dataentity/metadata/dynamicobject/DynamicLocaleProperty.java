// Stand-in for the host platform: an internal per-language sub-property (the stand-in metadata never creates one).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
}
