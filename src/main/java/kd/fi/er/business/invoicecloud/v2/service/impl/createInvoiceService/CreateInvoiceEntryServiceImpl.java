/*
 * Writes invoices and invoice items to the bill in two batches. In each batch all rows are created
 * first and then filled in the order the context lists them. Rows keep the ids from the context,
 * so items refer to invoices by invoiceheadentryid and to expense or trip details by itementryid
 * using those same ids. setCore writes fields that both entries carry; set writes only fields the
 * row has. Values go directly onto the row object, not through the model's setValue.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 把发票分录（invoiceentry）与发票明细分录（invoiceitementry）写入单据；
 * 发票明细通过 invoiceheadentryid 关联发票，通过 itementryid 关联费用（差旅）明细
 */
public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {

    protected static final String INVOICE_ENTRY = "invoiceentry";
    protected static final String INVOICE_ITEM_ENTRY = "invoiceitementry";

    protected final IDataModel model;

    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.model = model;
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoices = invoiceContext.getInvoiceEntryBOs();
        if (!invoices.isEmpty()) {
            // rows[i] is the index of the row created for invoices.get(i), so each BO is written
            // to its own new row.
            int[] rows = model.batchCreateNewEntryRow(INVOICE_ENTRY, invoices.size());
            for (int i = 0; i < invoices.size(); i++) {
                writeInvoice(invoices.get(i), rows[i]);
            }
        }
        // Each item links to its invoice by id, not by row index, so creating item rows after
        // invoice rows does not affect the links.
        List<InvoiceItemEntryBO> items = invoiceContext.getInvoiceItemEntryBOs();
        if (!items.isEmpty()) {
            int[] rows = model.batchCreateNewEntryRow(INVOICE_ITEM_ENTRY, items.size());
            for (int i = 0; i < items.size(); i++) {
                writeInvoiceItem(items.get(i), rows[i]);
            }
        }
    }

    protected void writeInvoice(InvoiceEntryBO bo, int row) {
        DynamicObject rowEntity = model.getEntryRowEntity(INVOICE_ENTRY, row);
        // The row id comes from the context, so invoice items that carry this id in
        // invoiceheadentryid point at this row.
        rowEntity.set("id", bo.getEntryId());
        setCore(INVOICE_ENTRY, "serialno", bo.getSerialNo(), row);
        setCore(INVOICE_ENTRY, "invoicetype", bo.getInvoiceType(), row);
        setCore(INVOICE_ENTRY, "invoicecode", bo.getInvoiceCode(), row);
        setCore(INVOICE_ENTRY, "invoiceno", bo.getInvoiceNo(), row);
        setCore(INVOICE_ENTRY, "invoicedate", bo.getInvoiceDate(), row);
        setCore(INVOICE_ENTRY, "totalamount", bo.getTotalAmount(), row);
        set(INVOICE_ENTRY, "invoicenotaxamount", bo.getNotaxAmount(), row);
        setCore(INVOICE_ENTRY, "alltaxrate", bo.getAllTaxRate(), row);
        setCore(INVOICE_ENTRY, "taxrate_invoice", bo.getTaxRate(), row);
        setCore(INVOICE_ENTRY, "taxamount_invoice", bo.getTaxAmount(), row);
        setCore(INVOICE_ENTRY, "offsetamount", bo.getOffsetAmount(), row);
        setCore(INVOICE_ENTRY, "passengername", bo.getPassengerName(), row);
        setCore(INVOICE_ENTRY, "validatemessage", bo.getValidateMessage(), row);
        setCore(INVOICE_ENTRY, "ie_validatest", bo.getCheckStatus(), row);
        // abbreviate limits the remark to 1024 characters and ends it with an ellipsis when it is
        // longer. A null remark stays null.
        setCore(INVOICE_ENTRY, "remark_invoice", StringUtils.abbreviate(bo.getRemark_Invoice(), 1024), row);
        setCore(INVOICE_ENTRY, "buyerorgname", bo.getBuyerOrgName(), row);
        set(INVOICE_ENTRY, "buyertaxno", bo.getBuyerTaxNo(), row);
        setCore(INVOICE_ENTRY, "makeoutcompname", bo.getMakeOutCompanyName(), row);
        set(INVOICE_ENTRY, "salertaxno", bo.getSalerTaxNo(), row);
        setCore(INVOICE_ENTRY, "invoiceairportconstfee", bo.getAirportConstructionFee(), row);
        set(INVOICE_ENTRY, "invoicefuelsurcharge", bo.getFuelSurcharge(), row);
        set(INVOICE_ENTRY, "otherfeeamount", bo.getOtherFeeAmount(), row);
        // The currency is stored as a loaded bd_currency object. It is set only when the id is
        // non-zero and the entry has the field; otherwise the field keeps the value it was created
        // with.
        if (bo.getInvoiceCurrencyId() != null && bo.getInvoiceCurrencyId() != 0L && rowEntity.containsProperty("invoicecurrency")) {
            rowEntity.set("invoicecurrency", BusinessDataServiceHelper.loadSingle(bo.getInvoiceCurrencyId(), "bd_currency"));
        }
        setCore(INVOICE_ENTRY, "invoicefrom", bo.getInvoiceFrom(), row);
        set(INVOICE_ENTRY, "ismutilreimburse", bo.isMutiReimburse(), row);
        set(INVOICE_ENTRY, "oribalanceamount", bo.getOriBalanceAmount(), row);
        set(INVOICE_ENTRY, "poolreimburseamount", bo.getOriBalanceAmount(), row);
        set(INVOICE_ENTRY, "taxdetails", bo.getTaxDetails(), row);
    }

    protected void writeInvoiceItem(InvoiceItemEntryBO bo, int row) {
        DynamicObject rowEntity = model.getEntryRowEntity(INVOICE_ITEM_ENTRY, row);
        rowEntity.set("id", bo.getEntryId());
        // Without an invoice BO, the item gets neither invoiceheadentryid nor a serial number.
        if (bo.getInvoiceEntryBO() != null) {
            setCore(INVOICE_ITEM_ENTRY, "invoiceheadentryid", bo.getInvoiceEntryBO().getEntryId(), row);
            set(INVOICE_ITEM_ENTRY, "invoiceitemserialno", bo.getInvoiceEntryBO().getSerialNo(), row);
        }
        // The expense link is written only when the detail has an id. If a detail later moves to
        // the selected row, relink in the entry services repoints this field in the model.
        if (bo.getExpenseEntryBO() != null && bo.getExpenseEntryBO().getEntryId() != null) {
            setCore(INVOICE_ITEM_ENTRY, "itementryid", bo.getExpenseEntryBO().getEntryId(), row);
        }
        setCore(INVOICE_ITEM_ENTRY, "goodsname", bo.getGoodsName(), row);
        setCore(INVOICE_ITEM_ENTRY, "goodscode", bo.getGoodsCode(), row);
        setCore(INVOICE_ITEM_ENTRY, "unit", bo.getUnit(), row);
        setCore(INVOICE_ITEM_ENTRY, "specmodel", bo.getSpecModel(), row);
        setCore(INVOICE_ITEM_ENTRY, "num", bo.getNum(), row);
        setCore(INVOICE_ITEM_ENTRY, "unitprice", bo.getUnitPrice(), row);
        setCore(INVOICE_ITEM_ENTRY, "excludeamount", bo.getExcludeAmount(), row);
        setCore(INVOICE_ITEM_ENTRY, "invoiceitemtaxrate", bo.getInvoiceItemTaxRate(), row);
        // Boolean.TRUE.equals, used for the two offset flags below, turns a null flag into false.
        setCore(INVOICE_ITEM_ENTRY, "invoiceitemtaxamout", bo.getInvoiceItemTaxAmout(), row);
        set(INVOICE_ITEM_ENTRY, "invoiceitemoffsetamount", bo.getOffsetAmount(), row);
        set(INVOICE_ITEM_ENTRY, "isoffset", Boolean.TRUE.equals(bo.getIsOffset()), row);
        set(INVOICE_ITEM_ENTRY, "invoicecloudoffset", Boolean.TRUE.equals(bo.getInvoiceCloudOffset()), row);
    }

    /**
     * 可选字段：分录上有该字段时才赋值；值直接写在行上（如同整行批量写入）
     */
    protected void set(String entryKey, String key, Object value, int row) {
        // For fields that some bill types do not have. If the row is null or the field is missing,
        // nothing is written.
        DynamicObject rowEntity = model.getEntryRowEntity(entryKey, row);
        if (rowEntity != null && rowEntity.containsProperty(key)) {
            rowEntity.set(key, value);
        }
    }

    /**
     * 发票分录、发票明细分录必有的字段
     */
    protected void setCore(String entryKey, String key, Object value, int row) {
        // Writes without checking that the field exists, so it suits only keys that both entries
        // define. Only a null row is skipped.
        DynamicObject rowEntity = model.getEntryRowEntity(entryKey, row);
        if (rowEntity != null) {
            rowEntity.set(key, value);
        }
    }
}
