// Stand-in for the host platform: a combo field (value: the stored item value).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    final List<ValueMapItem> items = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
