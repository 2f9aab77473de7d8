/*
 * Handles toolbar clicks on a bill form. The submit item triggers a save with its message hidden.
 * The budget-query item may save the bill first, then opens a budget balance list in a new main
 * tab linked to this page. Listeners are registered on the toolbar and two items, and
 * beforeItemClick dispatches on the clicked item key.
 */
package kd.fi.er.ext.formplugin.budget;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.ListShowParameter;

import org.apache.commons.lang3.StringUtils;

public class BillXKBugetFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain", "bar_reim", "bar_submit");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        OperationResult result;
        switch (itemKey) {
            case "bar_submit":
                // Runs the save operation before the submit goes on, and hides its result message
                // so this step shows the user no save prompt.
                result = this.getView().invokeOperation("save");
                result.setShowMessage(false);
                break;
            case "bar_xkbugetquery":
                String status = (String)this.getModel().getValue("billstatus");
                // Only bills whose status is A or D are saved before the query; any other status
                // opens the budget view without saving.
                if (StringUtils.equalsAny(status, new CharSequence[]{"A", "D"})) {
                    result = this.getView().invokeOperation("save");
                    result.setShowMessage(false);
                }

                this.showBugetView();
            default:
                break;
        }

    }

    private void showBugetView() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("er_xkbugetview");
        formShowParameter.setCaption(ResManager.loadKDString("预算余额查询", "BillShowBudgetEAS_0", "fi-er-formplugin", new Object[0]));
        // With the parent page id set, the opened list can reach this bill through its parent
        // view.
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }

}
