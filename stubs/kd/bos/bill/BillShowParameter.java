// Stand-in for the host platform.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameter of a bill form: the bill's key, status and type. */
public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private String billTypeId;
    private String cachePageId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus != null) {
            super.setStatus(billStatus.toOperationStatus());
        }
    }

    public int getBillStatusValue() {
        return billStatus == null ? 0 : billStatus.getValue();
    }

    public void setBillStatusValue(int value) {
        for (BillOperationStatus s : BillOperationStatus.values()) {
            if (s.getValue() == value) {
                setBillStatus(s);
            }
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        if (status != null) {
            this.billStatus = BillOperationStatus.values()[status.getValue()];
        }
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public String getCachePageId() {
        return cachePageId;
    }

    public void setCachePageId(String cachePageId) {
        this.cachePageId = cachePageId;
    }

    @Override
    protected void describe(StringBuilder s) {
        if (pkId != null) {
            s.append(", pkId=").append(pkId);
        }
        s.append(", billStatus=").append(billStatus);
    }
}
