package kd.fi.er.formplugin.trip.order;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the order confirmation notices (PC and mobile): a notice is confirmed (isconfirm "1")
 * or waits for confirmation, and the traveller may give feedback on it in a feedback form.
 */
public abstract class AbstractOrderNoticePlugin extends AbstractBillPlugIn {

    /**
     * The form the feedback is written in.
     */
    abstract String getFeedbackFormId();

    /**
     * The confirm and feedback items of the main toolbar reach the plug-in's itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    /**
     * The notice shows whether it is confirmed and whether feedback was given.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showConfirmed();
        Object feedback = this.getModel().getValue("feedback");
        // A null or blank feedback keeps the label hidden. The label shows only once the traveller
        // has written something.
        this.getView().setVisible(feedback != null && StringUtils.isNotBlank(feedback.toString()), "labelfeedback");
    }

    /**
     * A notice confirmed shows so at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("isconfirm".equals(e.getProperty().getName())) {
            showConfirmed();
        }
    }

    /**
     * Exactly one of the two labels is visible: "confirmed" when isconfirm is true, "confirming"
     * otherwise. This runs after binding and on every change of isconfirm, so the pair always
     * matches the field.
     */
    private void showConfirmed() {
        boolean confirmed = this.getModel().getDataEntity().getBoolean("isconfirm");
        this.getView().setVisible(confirmed, "confirmed");
        this.getView().setVisible(!confirmed, "confirming");
    }

    /**
     * The feedback returned by the feedback form is kept on the notice, which is saved at once.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of the feedback form is handled. Any other form closing over the notice
        // is left to the base class.
        if (!StringUtils.equals(closedCallBackEvent.getActionId(), getFeedbackFormId())) {
            return;
        }
        Object feedback = closedCallBackEvent.getReturnData();
        // No return data leaves the notice unchanged and unsaved.
        if (feedback == null) {
            return;
        }
        this.getModel().setValue("feedback", feedback.toString());
        DynamicObject notice = this.getModel().getDataEntity();
        // The feedback is persisted here, without waiting for the user to save the notice.
        SaveServiceHelper.save(new DynamicObject[]{notice});
        // A blank string is still stored and saved, but the label stays hidden.
        this.getView().setVisible(StringUtils.isNotBlank(feedback.toString()), "labelfeedback");
    }
}
