// Stand-in for the host platform.
package kd.bos.bill;

/** What a bill form lets its user do, by the bill's state. */
public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), SUBMIT(3), AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The form status a bill status allows. */
    public OperationStatus toOperationStatus() {
        switch (this) {
            case ADDNEW:
                return OperationStatus.ADDNEW;
            case EDIT:
                return OperationStatus.EDIT;
            default:
                return OperationStatus.VIEW;
        }
    }
}
