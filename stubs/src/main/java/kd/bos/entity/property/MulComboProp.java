// Stand-in for the host platform: a multi-select combo field (value: comma-separated stored values).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
