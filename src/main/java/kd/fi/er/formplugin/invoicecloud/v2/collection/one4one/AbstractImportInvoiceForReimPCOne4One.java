/*
 * Base for PC-side forms that import invoices one at a time into a reimbursement bill; concrete
 * subclasses supply the import service chain. After the bill is reloaded, the invoice container
 * opens when invoice rows exist, and a label lists the numbers of invoices whose check failed. One
 * key serves both as the close-callback key and as the toolbar item key. Clicking that item is
 * cancelled, with a tip, when the form has a trip entry and it is still empty.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入一笔发票生成一笔报销单，仅PC端
 */
public abstract class AbstractImportInvoiceForReimPCOne4One extends AbstractImportInvoiceForReimOne4One implements InvoicePcClientInterface {
    
    /**
     * Shared by getCloseCallBackKey and getClickKey. beforeItemClick matches item keys against it
     * ignoring case.
     */
    private static final String IMPORT_INVOICE_ONE_BY_ONE = "importinvoiceonebyone";
    
    @Override
    protected String getCloseCallBackKey(){
        return IMPORT_INVOICE_ONE_BY_ONE;
    }
    
    /**
     * 取报销单公司
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity){
        return dataEntity.getDynamicObject("company");
    }
    
    @Override
    protected void loadAfterProcessUpdateView(){
        super.loadAfterProcessUpdateView();
        
        // Uses the model's row count, so the check reflects the rows just loaded.
        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        // Only ever expands; with zero rows the container keeps whatever state it had.
        if(entryRowCount > 0){
            // 有发票时展开
            invoiceAdvContainer.setCollapse(false);
        }
        
        this.updateInvoiceValidateSummary();
    }
    
    public void updateInvoiceValidateSummary(){
        // Forms whose invoice entry lacks the ie_validatest field return here, and the summary
        // label is left untouched.
        if(((EntityType)getModel().getDataEntityType().getAllEntities().get("invoiceentry")).getProperty("ie_validatest") == null){
            return;
        }
        
        DynamicObjectCollection invoiceHeadDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Joins failing invoice numbers with a full-width comma; for example, rows "001" and "002"
        // with NOT_OK give "001，002".
        String notOKInvoiceNos = invoiceHeadDOs.stream()
                .filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue()))
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining("，"));
        
        // Stays empty when nothing failed, so setText below clears any earlier warning.
        String validateSummary = "";
        if(StringUtils.isNotBlank(notOKInvoiceNos)){
            validateSummary = ResManager.loadKDString("温馨提示：发票%1$s 查验不通过。",
                    "AbstractImportInvoiceForReimPCOne4One_0", "fi-er-formplugin");
            // The loaded text holds a %1$s placeholder that receives the joined invoice numbers.
            validateSummary = String.format(validateSummary, notOKInvoiceNos);
        }
        
        Label label = this.getControl("invoice_validate_summary");
        // Not every form has this label; without it the summary is computed but not shown.
        if(label != null){
            label.setText(validateSummary);
        }
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        String itemKey = evt.getItemKey();
        // Applies only to forms whose model defines a trip entry; other bills pass through
        // unchecked.
        if(getCloseCallBackKey().equalsIgnoreCase(itemKey)
                && getModel().getProperty("tripentry") != null){
            DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            if(tripEntry.isEmpty()){
                String tip = ResManager.loadKDString("请先添加行程，再同发票合并导入。",
                        "AbstractImportInvoiceForReimPCOne4One_2", "fi-er-formplugin");
                this.getView().showTipNotification(tip);
                // Cancelling stops the import from starting until a trip row is added.
                evt.setCancel(true);
            }
        }
    }

    @Override
    protected String getClickKey() {
        return IMPORT_INVOICE_ONE_BY_ONE;
    }
}
