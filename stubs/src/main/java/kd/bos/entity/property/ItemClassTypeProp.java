// Stand-in for the host platform: the type field of an item-class field; item values are base-data entity numbers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends ComboProp {

    public List<String> getBaseEntityIds() {
        List<String> ids = new ArrayList<>();
        for (ValueMapItem item : getComboItems()) {
            ids.add(item.getValue());
        }
        return ids;
    }
}
