/*
 * Picks the invoice action for a form view from its entity id: trip reimbursement, daily or public
 * reimbursement (mobile variant for a MobileBillView), checking pay, or a default action for any
 * other bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.form.IFormView;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 针对不同单据，不同采集接口的差异化实现
 *
 */
public class ActionFactory {

    public static CommonAction getCommonAction( IFormView view){
        boolean isMob = view instanceof MobileBillView;
        String entityId = view.getEntityId();
        // Tests run in this order, so the first matching bill type wins.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return new TripReimburseAction(view);
        } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
            return isMob ? new DailyReimburseMobAction(view) : new DailyReimburseAction(view);
        }else if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
            return new CheckingPayAction(view);
        }
        return new DefaultInvoiceAction(view);
    }
}
