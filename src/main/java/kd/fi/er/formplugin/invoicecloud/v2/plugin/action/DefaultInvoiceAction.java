/*
 * Fallback for bills with no specific action. It takes the bill type from the view's entity id and
 * returns an empty entry key when no type is found. Its overrides for invoice-item deletion,
 * mapped-invoice deletion, tax details, currency unlock, auto deletion, enabling, property changes
 * and disabled handling do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * 针对不支持的单据显示
 */
public class DefaultInvoiceAction extends CommonAction{

    public DefaultInvoiceAction(IFormView formView) {
        super(formView);
    }

    @Override
    public BillExpenseInfoFildKeyType getBillType() {
        return ErEntityTypeUtils.getBillType(formView.getEntityId());
    }

    /**
     * Empty override: removing invoice items adjusts no expense rows on these bills.
     */
    @Override
    public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

    }

    @Override
    public String getEntryKey() {
        BillExpenseInfoFildKeyType billType = getBillType();
        // A null bill type yields an empty entry key instead of dereferencing null.
        if (billType == null) {
            return "";
        }
        return billType.getExpenseEntityKey();
    }

    @Override
    public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

    }

    @Override
    protected void updateTaxDetails(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

    }

    @Override
    public Map<Long, AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // Returns null, not an empty map, so no adjusted item entries are produced.
        return null;
    }

    @Override
    public void unLockHeadIsCurrency(IFormView view) {

    }

    @Override
    public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

    }

    @Override
    public void autoDeleteInvoice(IFormView view) {

    }

    @Override
    public void setInvoiceCloudEnable(IFormView view, boolean isEnable) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void processWhenInvoiceIsDisable(IFormView view) {

    }
}
