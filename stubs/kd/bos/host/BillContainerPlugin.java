// Stand-in for the host platform: the container page of the mobile bills (er_dlbill_tabap, er_dlbill_tabap_inh), which shows a bill inside it.
package kd.bos.host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * The container opens with the bill in its custom parameters: the form (FormId), the record (billId),
 * the status (Status, a bill status value) and the page (PageId). It shows that bill inside it, on
 * that record and in that status, with the rest of its parameters; the bill sees it as its parent.
 */
public class BillContainerPlugin extends AbstractMobFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = new LinkedHashMap<>(getView().getFormShowParameter().getCustomParams());
        MobileBillShowParameter bill = new MobileBillShowParameter();
        bill.setFormId((String) params.remove("FormId"));
        bill.setPkId(params.remove("billId"));
        Object status = params.remove("Status");
        if (status instanceof Number) {
            bill.setBillStatusValue(((Number) status).intValue());
        }
        Object pageId = params.remove("PageId");
        if (pageId != null) {
            bill.setPageId((String) pageId);
        }
        bill.setCustomParams(params);
        getView().showForm(bill);
    }
}
