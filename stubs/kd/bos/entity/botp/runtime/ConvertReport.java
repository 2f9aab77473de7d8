// Stand-in for the host platform: the report of one source bill in a conversion (converted, or why not).
package kd.bos.entity.botp.runtime;

public class ConvertReport {

    private final Object billId;
    private final String billNo;
    private final boolean success;
    private final String message;

    public ConvertReport(Object billId, String billNo, boolean success, String message) {
        this.billId = billId;
        this.billNo = billNo;
        this.success = success;
        this.message = message;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The reason the bill was not converted; empty when it was. */
    public String getFailMessage() {
        return success ? "" : message;
    }
}
