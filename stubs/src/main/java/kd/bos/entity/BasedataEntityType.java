// Stand-in for the host platform: the type of base data, naming its number and name fields.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    String numberProperty = "number";
    String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
