// Stand-in for the host platform: the result of an operation: success, the ids it handled, the errors that stopped it.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The message of the operation: the one set, else its errors one a line. */
    @Override
    public String getMessage() {
        if (message != null) {
            return message;
        }
        if (errors.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo error : errors) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(error.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    /** Whether the host shows the result's message to the user. */
    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The errors (validator and plug-in messages); any error makes the operation fail. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
        success = false;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", successPkIds=" + successPkIds + ", message=" + getMessage() + "]";
    }
}
