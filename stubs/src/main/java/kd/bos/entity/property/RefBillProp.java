// Stand-in for the host platform: a field referring to a bill.
package kd.bos.entity.property;

public class RefBillProp extends FieldProp {

    String billEntityId;

    public String getBillEntityId() {
        return billEntityId;
    }
}
