/*
 * A plain serializable holder for one push of selected source rows through a conversion. It holds
 * the source entity, the rows, the push arguments, the conversion result, a success flag and a
 * text for the close callback. No method links the fields: each setter stores its value and each
 * getter returns it unchanged. Any check that the fields agree with each other is left to the code
 * that fills and reads the object.
 */
package kd.fi.er.formplugin.pool.botp.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * A push of expense records into a bill and its outcome: the arguments and result of the
 * conversion when it succeeded, else the message for the user.
 */
public class BotpPushParam implements Serializable {

    /**
     * A fixed id keeps serialized instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String sourceEntityNumber;
    private List<ListSelectedRow> selectedRows;
    /**
     * When this object is serialized, these fields are serialized as well, so their values must be
     * serializable or null at that time.
     */
    private PushArgs pushArgs;
    private ConvertOperationResult pushConvertResult;
    /**
     * Defaults to false, so a push that is never marked reads as failed.
     */
    private boolean success;
    private String closeCallBackInfo;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public PushArgs getPushArgs() {
        return pushArgs;
    }

    public void setPushArgs(PushArgs pushArgs) {
        this.pushArgs = pushArgs;
    }

    public ConvertOperationResult getPushConvertResult() {
        return pushConvertResult;
    }

    public void setPushConvertResult(ConvertOperationResult pushConvertResult) {
        this.pushConvertResult = pushConvertResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCloseCallBackInfo() {
        return closeCallBackInfo;
    }

    public void setCloseCallBackInfo(String closeCallBackInfo) {
        this.closeCallBackInfo = closeCallBackInfo;
    }
}
