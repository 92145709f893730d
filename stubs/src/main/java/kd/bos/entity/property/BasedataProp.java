// Stand-in for the host platform: a base-data field (value: the referenced DynamicObject).
package kd.bos.entity.property;

public class BasedataProp extends AbstractBasedataField {
}
