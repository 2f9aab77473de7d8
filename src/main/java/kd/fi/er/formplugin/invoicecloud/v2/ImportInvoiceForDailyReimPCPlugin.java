/*
 * Form plugin for the daily expense reimbursement bill that gives the shared import-invoice base
 * its expense-item settings: the ExpenseItem bill type, the "expenseentryentity" entry key, and
 * the create and before-import services, each built over the current model. When an expense row's
 * invoice number link is clicked, it gathers serial numbers from three sources and passes them to
 * showInvoiceList. The sources are invoices tied to the row or its split parent, invoices matched
 * by the row's number and code strings, and "invoiceandexpense" mapping rows. It also applies
 * invoice edit deltas to a row's amounts, switches toolbar controls when automatic matching is
 * toggled, and logs each entity operation before it runs.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常费用报销单发票处理插件
 */
public class ImportInvoiceForDailyReimPCPlugin extends AbstractImportInvoiceForReimPCPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCPlugin.class);


    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Mapping of invoices is done against expense items rather than trip items.
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // A new creation service is built for each invoice context, bound to this form's model and
        // the current org-offset flag.
        CreateExpenseItemEntryServiceImpl createExpenseItemEntryServiceImpl = new CreateExpenseItemEntryServiceImpl(
                invoiceContext, this.getModel(), this.isOrgOffset());
        return createExpenseItemEntryServiceImpl;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        // The base handling runs first for every link click; only the invoice number column is
        // handled here.
        super.hyperLinkClick(hlcEvent);
        String fieldName = hlcEvent.getFieldName();
        // 行号从0开始
        int rowIndex = hlcEvent.getRowIndex();
        // 点击发票列表
        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // rowIndex is used directly as an index into expenseentryentity, so the clicked grid
            // must be that entry.
            DynamicObject expenseEntryDO = dataEntity.getDynamicObjectCollection("expenseentryentity").get(rowIndex);
            Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
            Long invoiceFromEntryId = expenseItemEntryId;
            // 如果是拆分后的行，则使用拆分前行ID获取关联的发票
            if (expenseEntryDO.getBoolean("invoicefromparent")) {
                // A split row keeps its parent's ID as text in splitline, so that field must hold
                // a numeric ID here or parsing fails.
                invoiceFromEntryId = Long.parseLong(expenseEntryDO.getString("splitline"));
            }
            // 根据行 ID 获取关联的发票序列号
            List<String> serialNos = new ArrayList<>();
            // Invoices linked to the row, or to its parent for split rows, come first in the list.
            serialNos.addAll(getSerialNosByItemEntryId(invoiceFromEntryId));
            // 根据发票编号、发票号码获取关联的其他发票
            String rawInvoiceNo = expenseEntryDO.getString("invoiceno_entry");
            String rawInvoiceCode = expenseEntryDO.getString("invoicelink");
            // Both the number and code strings must be non-empty, otherwise this lookup is
            // skipped.
            if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                Set<String> invoiceNos = Sets.newHashSet(Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet()));
                Set<String> invoiceCodes = Sets.newHashSet(Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet()));
                invoiceNos.add(rawInvoiceNo);
                invoiceCodes.add(rawInvoiceCode);
                // 根据发票编号和发票号码查询发票序列号
                List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                serialNos.addAll(serialNosFromInvoiceMergeEntry);
            }
            // 根据发票明细行 ID 获取发票序列号
            Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
                    .filter(entry -> Objects.equals(entry.getLong("expenseentryid"), expenseItemEntryId))
                    .map(entry -> entry.getLong("invoiceentryid")).collect(Collectors.toSet());
            // Those IDs are resolved against invoiceentry primary keys to read each invoice's
            // serial number.
            List<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                    .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                    .map(entry -> entry.getString("serialno"))
                    .collect(Collectors.toList());
            serialNos.addAll(mapSerialNos);
            // The list shown is the three sources in order; a serial number found by several
            // sources is added once per source.
            showInvoiceList(serialNos);

            return;
        }

    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The before-import service gets the same context and this form's model.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    protected String getItemEntryEntityKey() {
        // Entry key the base class uses for expense rows on this bill.
        return "expenseentryentity";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The extra toolbar is only listened to when the form actually contains it.
        if (this.getControl("advcontoolbarap3") != null)
            this.addItemClickListeners(new String[]{"advcontoolbarap3"});
    }

    /**
     * With automatic matching on, the manual mapping buttons on the header and entry toolbars are
     * hidden, and the merge and one-invoice-per-line options are shown. With it off, the reverse
     * applies.
     */
    private void toggleAutoMapInvoice(boolean isAutoMapInvoice) {
        // 自动匹配时，不显示发票关联
        getView().setVisible(!isAutoMapInvoice, new String[]{
                "mapinvoice",
                "importnotcreateitem",
                "mapinvoicebyinvoiceno"});
        getView().setVisible(!isAutoMapInvoice, new String[]{"mapinvoiceentry",
                "mapinvoicebyinvoicenoentr"});
        // 自动匹配时，显示发票合并与一张发票一条明细
        getView().setVisible(isAutoMapInvoice, new String[]{"merge",
                "expenseimportinvoice",});
        showSingleLineImportInvoice(isAutoMapInvoice);
    }

    /**
     * Finds the expense row whose primary key matches and adds each delta to its current amount.
     * For example, expenseamount 100 with a total delta of -20 becomes 80. It then overwrites the
     * row's invoice number and code with the length-limited strings. Only the first matching row
     * changes; with no match nothing changes.
     */
    @Override
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expenseEntrys.size(); i++) {
            DynamicObject expenseEntryDO = expenseEntrys.get(i);
            if (Objects.equals(expenseItemEntryId, expenseEntryDO.getPkValue())) {
                // Logged row number is 1-based while i is 0-based.
                log.info("修改第" + (i + 1) + "行数据");
                BigDecimal reimAmount = (BigDecimal) model.getValue("expenseamount", i);
                BigDecimal airportConstructionFeeAmount = (BigDecimal) model.getValue("airportconstructionfee", i);
                BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", i);
                BigDecimal excludedAmount = (BigDecimal) model.getValue("orientryamount", i);
                model.setValue("expenseamount", reimAmount.add(invoiceEditItemBean.getDeltaTotalAmount()), i);
                model.setValue("airportconstructionfee", airportConstructionFeeAmount.add(invoiceEditItemBean.getDeltaAirportConstructionFee()), i);
                model.setValue("taxamount", taxAmount.add(invoiceEditItemBean.getDeltaTaxAmount()), i);
                model.setValue("orientryamount", excludedAmount.add(invoiceEditItemBean.getDeltaExcludeTaxAmount()), i);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), i);
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceEditItemBean.getInvoiceCode()), i);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "automapinvoice")) {
            // Only the first change in the set is read, and its new value drives the toggle.
            Boolean isAutoMapInvoice = (Boolean) e.getChangeSet()[0].getNewValue();
            // 自动匹配时，不显示发票关联
            toggleAutoMapInvoice(isAutoMapInvoice);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Logging happens after the base check and never cancels the operation.
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // Only entity operations are logged, with form ID, page ID, localized operation name and
        // operation key.
        if (source instanceof DefaultEntityOperate) {
            DefaultEntityOperate op = (DefaultEntityOperate) source;
            String key = op.getOperateKey();
            String opName = op.getOperateName().getLocaleValue();

            String formId = getView().getFormShowParameter().getFormId();
            log.info(String.format("页面%s(pageId=%s)执行%s(%s)操作)", formId,
                    getView().getPageId(),
                    opName,
                    key));
        }
    }

    @Override
    protected String getClickKey() {
        // Key returned to the base class for this form's invoice selection click.
        return "selectinvoice";
    }
}
