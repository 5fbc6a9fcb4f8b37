// Stand-in for the host platform: a bill's type, with the key of its bill number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name, String billNo) {
        super(name);
        this.billNo = billNo;
        if (billNo != null) {
            addProperty(billNo);
        }
    }

    public String getBillNo() {
        return billNo;
    }
}
