// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

/** An operation ran: its key, its result and the list rows it ran on. */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private final OperationResult operationResult;
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The key of the operation, as the platform names the object it ran. */
    public String getObjectId() {
        return operateKey;
    }
}
