// Stand-in for the host platform: the main business org field.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
