// Stand-in for the host platform.
package kd.bos.bill;

/** Show parameter of a mobile bill form. */
public class MobileBillShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private MobileFormPosition position = MobileFormPosition.Default;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}
