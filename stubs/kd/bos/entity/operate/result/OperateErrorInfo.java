// Stand-in for the host platform: one error of an operation (which validator, which bill, what message).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String errorCode;
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(String errorCode, Object pkValue, String message) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
