/*
 * Intercepts a mobile list's request to open a bill and opens a floating mobile form
 * "er_dlbill_tabap" in its place, so the default bill page never shows. The original form id,
 * status, page id and bill id travel to that form as custom parameters. For an existing bill whose
 * selected list row has status C, E, F, G, H or I, the status is first switched to audit, and that
 * audit value replaces the status already placed in the parameters.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.BaseBillListRefreshAuditor;

public class ApplyProjectMobileBillListPlugin extends BaseBillListRefreshAuditor implements ClickListener {

    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    	super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        Map<String, Object> customParam = new HashMap<>();
        // The id is read before it is cleared on the parameter below, so the floating form can
        // still find the bill through "billId".
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption comes from the metadata of the originally requested form, not from the
        // floating form.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // The status is read from the list's current selected row, so this relies on that row
            // being the bill being opened.
            String billStatus = ((IListView)this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)
                    || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus)
                    || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                // "Status" was stored before the switch to audit, so it is overwritten here with
                // the value that now reflects audit.
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }
        // Cancelling stops the standard bill page from opening, leaving only the floating form
        // shown on the next line.
        e.setCancel(true);
        this.getView().showForm(formShowParameter);
    }

}
