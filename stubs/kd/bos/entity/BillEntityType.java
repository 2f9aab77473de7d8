// Stand-in for the host platform: the type of a bill (number and status fields).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";
    private String billStatus = "billstatus";

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    protected void copyTo(EntityType copy) {
        super.copyTo(copy);
        ((BillEntityType) copy).billNo = billNo;
        ((BillEntityType) copy).billStatus = billStatus;
    }
}
