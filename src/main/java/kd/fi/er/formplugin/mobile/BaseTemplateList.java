package kd.fi.er.formplugin.mobile;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * Base of the mobile pages built from the list template: a mobile list of a bill, its rows in one
 * bill list (billlistap). A form opened from the page that closes with data may have changed what the
 * list shows, so the list is read again.
 */
public class BaseTemplateList extends AbstractMobListPlugin {

    protected static final String BILL_LIST = "billlistap";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A form that closes without return data leaves the list as it is, with no refresh.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        BillList list = this.getControl(BILL_LIST);
        // A page without the bill list control skips the refresh.
        if (list != null) {
            list.refresh();
        }
    }
}
