/*
 * Handles invoice deletion and invoice links for the checking pay bill. When invoices or expenses
 * are removed, it deletes the matching rows from the invoiceitementry and invoiceandexpense
 * entries by id. Before an invoice row is deleted, it clears that invoice number from the
 * entryentity rows, resetting their upload and match flags. Travel rows and non-travel rows are
 * handled in separate passes.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * CheckingPayBill 单据的特殊处理
 *
 */
public class CheckingPayAction extends CommonAction {

    public CheckingPayAction(IFormView formView) {
        super(formView);
    }

    @Override
    public BillExpenseInfoFildKeyType getBillType() {
        return BillExpenseInfoFildKeyType.CheckingPayBill;
    }

    @Override
    public String getEntryKey() {
        return getBillType().getExpenseEntityKey();
    }

    /**
     * 当清除费用联查信息时，其对应手工关联的费用也需要联动清除
     * @param view
     * @param deleteExpenseRelationMap
     */
    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // A null or empty map means nothing was deleted, so the model is left untouched.
        if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        // Row indexes come from the 1-based seq field, so seq 3 becomes index 2. Every row whose
        // expenseentryid is a deleted expense id is selected.
        int[] relationIndexs = invoiceAndExpense.stream().filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid"))).map(relation -> (Integer)relation.get("seq") - 1).mapToInt(Integer::intValue).toArray();
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
    }

    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (MapUtils.isEmpty(deleteInvoiceRelationMap)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        // Both index arrays are built before any row is deleted, so each refers to the rows as
        // they were. Item rows are matched on invoiceheadentryid and relation rows on
        // invoiceentryid, both against the deleted invoice ids.
        int[] invoiceItemIndex = invoiceItemEntry.stream().filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid"))).map(relation -> (Integer)relation.get("seq") - 1).mapToInt(Integer::intValue).toArray();
        int[] relationIndexs = invoiceAndExpense.stream().filter(relation -> invoiceIdSet.contains(relation.getLong("invoiceentryid"))).map(relation -> (Integer)relation.get("seq") - 1).mapToInt(Integer::intValue).toArray();
        model.beginInit();
        model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
    }

    @Override
    public void beforeDeleteInvoice(IFormView view, int[] rowIndexs) {
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        // rowIndexs point into invoiceentry. Each deleted invoice's number is compared with every
        // entryentity row. A matching ticketnum resets the upload and match flags, and a travel
        // row whose invoicenum equals it has invoicenum and invoicenum_tag blanked.
        for(int index : rowIndexs){
            DynamicObject invoiceentry = invoiceEntries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for(DynamicObject entryentity : entryEntities){
                String ticketnum = entryentity.getString("ticketnum");
                if(StringUtils.equals(invoiceno, ticketnum)) {
                    entryentity.set("isuploadinvoicecloud",  false);
                    entryentity.set("match",  false);
                }
                if(entryentity.getBoolean("travelbill") && StringUtils.equals(invoiceno, entryentity.getString("invoicenum"))){
                    entryentity.set("invoicenum", "");
                    entryentity.set("invoicenum_tag", "");
                }
            }
        }
        //删除非差旅单据的关联单据中，对应该发票的关联单据信息
        delNotTravelBillData(rowIndexs, invoiceEntries, entryEntities);
    }

    /**
     * Non-travel rows keep a comma-separated list of invoice numbers in invoicenum_tag and the
     * first of them in invoicenum. This removes each deleted invoice number from those lists.
     */
    private void delNotTravelBillData(int[] deleteIndex, DynamicObjectCollection invoiceentries, DynamicObjectCollection entryentities){
        //非差旅单据
        List<DynamicObject> notTravelBills = entryentities.stream().filter(dynamicObject -> !dynamicObject.getBoolean("travelbill")).collect(Collectors.toList());
        // The check only asks whether any non-travel row exists; the loop below then walks only
        // the non-travel rows.
        if(CollectionUtils.isEmpty(notTravelBills)){
            return;
        }
        for(int index : deleteIndex){
            DynamicObject invoiceentry = invoiceentries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for (DynamicObject entry : notTravelBills) {
                String invoicenum = entry.getString("invoicenum_tag");
                // A row with no tag is reset for every deleted invoice, whatever its number.
                if(StringUtils.isEmpty(invoicenum)){
                    entry.set("isuploadinvoicecloud",  false);
                    entry.set("match",  false);
                    continue;
                }
                // contains is a substring test that skips rows not mentioning the number. The
                // exact-match removal happens after the split below.
                if(!invoicenum.contains(invoiceno)) {
                    continue;
                }

                String[] invoiceNums = invoicenum.split(",");
                ArrayList<String> invoiceNumList = new ArrayList<>(Arrays.asList(invoiceNums));
                // remove drops only the first equal element. Example: tag "A,B,C" with B deleted
                // gives invoicenum "A" and tag "A,C". Tag "A" with A deleted leaves both fields
                // empty.
                invoiceNumList.remove(invoiceno);
                if(CollectionUtils.isEmpty(invoiceNumList)){
                    entry.set("invoicenum", "");
                    entry.set("invoicenum_tag", "");
                }else {
                    entry.set("invoicenum", invoiceNumList.get(0));
                    entry.set("invoicenum_tag", String.join(",", invoiceNumList));
                }
            }
        }
    }

    @Override
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex, int parentIndex) {
        IDataModel model = plugin.getView().getModel();
        // Only the invoiceno link is handled. It opens the invoice cloud list for that row's
        // single serial number, scoped to the cost company read from the head field named by the
        // bill type.
        if("invoiceno".equals(fieldName)) {
            String serialNo = (String)model.getValue("serialno", rowIndex);
            Set<String> serialNos = Sets.newHashSet(new String[]{serialNo});
            String costCompanyKey = getBillType().getCostCompanyKey();
            Object costCompany = model.getValue(costCompanyKey);
            ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
        }
    }
}
