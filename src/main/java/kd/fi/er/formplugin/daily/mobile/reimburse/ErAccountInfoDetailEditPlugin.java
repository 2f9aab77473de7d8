/*
 * Mobile child form that edits the account rows of a parent reimbursement bill and hands them
 * back. On bind it copies the parent's "accountentry" rows into its own model. Changing a row's
 * payer refills that row's account, bank, rate and currency fields. The next button returns the
 * edited rows to the parent, clears this form's changed flag, refreshes the parent and closes.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

/**
 * 日常报销单，费用申请明细-修改账户信息
 */
public class ErAccountInfoDetailEditPlugin extends AbstractMobBillPlugIn implements ClickListener {
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Only this key is acted on in click, so the key registered here and the one checked there
        // must stay the same.
        this.addClickListeners(new String[]{"btn_next_add_expense"});
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObjectCollection accountInfoColl = parentModel.getEntryEntity("accountentry");
        MobileEntryUtil.addCollectionToModel(getModel(), "accountentry", accountInfoColl, true);
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        Control control = (Control) event.getSource();
        if ("btn_next_add_expense".equals(control.getKey())) {
            IFormView parentView = getView().getParentView();
            DynamicObjectCollection accountEntry = getModel().getEntryEntity("accountentry");
            getView().returnDataToParent(accountEntry);
            // Clears the changed flag after the rows have been returned, so the close that follows
            // does not see the copied rows as pending edits.
            getModel().setDataChanged(false);
            // Refreshes the parent so the rows it has just received are shown.
            parentView.updateView();
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propName = event.getProperty().getName();
        ChangeData[] valueSet = event.getChangeSet();
        // Only the first change in the set is read, and its row index is the row that payerChange
        // updates.
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "payer":
                payerChange(rowIndex, (DynamicObject) valueSet[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * 付款方变更-根据付款方设置相关字段
     * @param rowIndex
     * @param payer
     */
    protected void payerChange(int rowIndex, DynamicObject payer) {
        IDataModel model = getModel();
        // A null payer clears all three account fields and the bank, but the rate and account
        // currency below are still reset.
        model.setValue("payeraccount02", payer == null ? null : payer.get("payeraccount02"), rowIndex);
        model.setValue("payeraccount", payer == null ? null : payer.get("payeraccount"), rowIndex);
        model.setValue("payeraccount01", payer == null ? null : payer.get("payeraccount01"), rowIndex);
        // The rate is reset to 1 and the account currency is taken from the bill-level "currency",
        // whatever payer was chosen.
        model.setValue("accexchangerate", BigDecimal.ONE, rowIndex);
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
        model.setValue("payerbank", payer == null ? null : payer.getLong("payerbank_Id"), rowIndex);
    }
}
