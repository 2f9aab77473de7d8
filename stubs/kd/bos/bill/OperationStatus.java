// Stand-in for the host platform.
package kd.bos.bill;

/** What a form lets its user do: add, edit or view. */
public enum OperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
