/*
 * Imports invoices into one expense item on an expense-pool form, reusing the daily-reimbursement
 * import plugin it extends. On import, processInvoiceVO builds a chain of invoice services that
 * removes duplicates, prepares items, copies VOs to entry BOs, applies offsets, maps items,
 * merges, creates pool rows and creates invoice and expense-item rows. The chain is handed to
 * addProcessServices in that order. After processing, and after invoice rows are deleted,
 * reCalcField rolls the invoice rows and their item rows up into header fields, and
 * updateInvoiceLabel refreshes the count and total labels. Changing the cost company shows or
 * hides the invoice area and re-checks each VAT invoice's buyer name and tax number against the
 * company's invoice-cloud configuration.
 */
package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpensePoolByItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpensePoolItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCInOneExpenseItem;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("rawtypes")
public class ImportInvoiceForPoolPCInOneExpenseItem extends ImportInvoiceForDailyReimPCInOneExpenseItem {

    private static final Log log = LogFactory.getLog(ImportInvoiceForPoolPCInOneExpenseItem.class);

    /**
     * Toolbar item key that itemClick accepts besides the close-callback key; it always leads to
     * the invoice selection page and never to the dev simulator.
     */
    private static final String IMPORTNOTCREATEITEM = "importnotcreateitem";

    private static final String TOTALTICKETMOUNTLABEL = "totalticketmountlabel";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are added only when the controls exist on the current layout; both toolbar
        // keys are registered only when "tbmain" is present.
        if (getControl("tbmain") != null) {
            this.addItemClickListeners(new String[]{"tbmain", "advcontoolbarap22"});
        }

        // Routes hyperlink clicks on the invoice grid to hyperLinkClick, which opens the invoice
        // viewer for the clicked invoice number.
        if (this.getControl("invoiceentry") != null) {
            ((EntryGrid) this.getControl("invoiceentry")).addHyperClickListener(this);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // super.itemClick is not called, so this override does nothing for any key other than
        // these two.
        if (!StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey()) && !StringUtils
                .equalsIgnoreCase(itemKey, IMPORTNOTCREATEITEM)) {
            return;
        }

        // Dev-only simulator: it needs dev mode, the simulator flag and the close-callback key. It
        // fetches sample JSON through QueryBySerialNoAction and runs it through the same
        // executeProcess path as real imports.
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(
                getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();

            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }

        } else {
            // Normal path: open the invoice selection page, passing the clicked key so the
            // callback can tell which button started it.
            showSelectedInvoicePage(this.getExtView(), itemKey);
        }
    }

    /**
     * 服务编排类 每个子类进行最简单的重写就行
     */

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // The services are built against the current model, and their order in addProcessServices
        // defines the pipeline order, so a new step must be inserted at the right position.
        IDataModel model = this.getModel();

        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(
                invoiceContext, this.getView().getEntityId());

        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);

        IInvoiceService mappingExpenseOrTripItemInvoiceService = getMappingItemImpl(invoiceContext);

        // 费用申请单每个费用项目的id
        Long expenseOrTripItemEntryId = ErCommonUtils.getPk(this.getModel().getDataEntity().getPkValue());
        // A null or zero pk means the record has not been saved yet. A new long id is generated
        // for the entity so the merge service has a stable key to attach merged invoices to.
        if (expenseOrTripItemEntryId == null || expenseOrTripItemEntryId == 0) {
            expenseOrTripItemEntryId = ORM.create().genLongId(getView().getEntityId());
        }
        // Written back before the merge service is built, so the model and
        // MergeInvoicesInOneServiceImpl hold the same id, and later imports reuse it instead of
        // generating another.
        getModel().setValue("id", expenseOrTripItemEntryId);

        IInvoiceService mergeInvoiceServiceImpl = new MergeInvoicesInOneServiceImpl(invoiceContext,
                expenseOrTripItemEntryId, this.getModel());

        IInvoiceService incremetalServiceImpl = new CreateExpensePoolByItemEntryServiceImpl(invoiceContext, model);

        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);

        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        // Order matters: duplicates are dropped first, then items are prepared, and only then are
        // amounts offset, items mapped, invoices merged and rows created.
        addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService, mappingExpenseOrTripItemInvoiceService, mergeInvoiceServiceImpl,
                incremetalServiceImpl, createInvoiceEntryServiceImpl, createExpenseOrTripItemService);
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // Replaces the parent's post-process data update with a full header recalculation from the
        // current invoice and item rows.
        this.reCalcField();
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        // Labels are refreshed after the parent's view update so they reflect the rows just
        // created.
        super.loadAfterProcessUpdateView();
        this.updateInvoiceLabel();
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Factory override used by processInvoiceVO; duplicates are checked against this form's
        // model.
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The org-offset flag decides how the created expense item treats deductible tax.
        return new CreateExpensePoolItemEntryServiceImpl(invoiceContext,
                getModel(), isOrgOffset());
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Item mapping uses the ExpenseItem bill type and the full data entity, loaded with true.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(),
                getModel().getDataEntity(true));
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Child item rows were already removed in beforeDeleteRow; here the invoice rows are gone,
        // so labels and totals reflect only the remaining invoices.
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            this.updateInvoiceLabel();
            this.reCalcField();
        }
    }


    /**
     * Derives the header fields from the "invoiceentry" rows and their "invoiceitementry" child
     * rows. It sets the amounts, tax rate and amount, goods name and tax class, trip cities and
     * start date, passenger, invoice codes and numbers, and the invoice count. It runs after
     * import and after row deletion.
     */
    private void reCalcField() {
        boolean isOrgOffset = isOrgOffset();
        boolean isImportNonDeductionTaxAmout = this.isNonOffsetImportTaxAmout();

        IDataModel model = this.getModel();
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = model.getEntryEntity("invoiceitementry");

        // A tax rate is taken only when every item row shares one rate. Two items at 0.06 give a
        // set of size one and a rate of 0.06; rates of 0.06 and 0.09, or no items at all, leave it
        // zero.
        BigDecimal taxRate = BigDecimal.ZERO;
        Set<BigDecimal> taxRates = invoiceItemEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("invoiceitemtaxrate"))
                .collect(Collectors.toSet());

        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }

        // The default tax amount is the sum of the invoice-level tax; with no invoice rows it is
        // zero.
        BigDecimal taxAmount = invoiceEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("taxamount_invoice"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        // Unless non-deductible tax is imported, only offset item rows count toward tax. The
        // single rate is kept only if every item is offset. Items taxed 6 and 3 with only the
        // first offset give a tax of 6 and a rate of 0.
        if (!isImportNonDeductionTaxAmout) {
            taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItemEntryDOs)
                    .map(entry -> entry.getBigDecimal("invoiceitemtaxamout"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            boolean allOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(invoiceItemEntryDOs);
            if (!allOffset) {
                taxRate = BigDecimal.ZERO;
            }
        }

        BigDecimal totalAmount = invoiceEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("totalamount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        BigDecimal airportConstruAmount = invoiceEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("invoiceairportconstfee"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        // Example: total 106 and tax 6 give an excluding-tax amount of 100.
        BigDecimal excludeTaxAmount = totalAmount.subtract(taxAmount);

        // 发票合计
        model.setValue("expenseamount", totalAmount);

        // 机建费汇总
        model.setValue("airportconstructionfee", airportConstruAmount);

        // Stored as a percentage: a rate of 0.06 becomes 6.
        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)));
        model.setValue("taxamount", taxAmount);
        model.setValue("orientryamount", excludeTaxAmount);

        DynamicObject firstInvoiceDO = null;
        List<DynamicObject> firstInvoiceItems = null;

        // Goods name and tax class come only from the first invoice row. Its items are matched
        // through invoiceheadentryid equal to that row's pk.
        if (invoiceEntryDOs.size() >= 1) {
            firstInvoiceDO = invoiceEntryDOs.get(0);

            Long firstInvoiceEntryId = (Long) firstInvoiceDO.getPkValue();

            firstInvoiceItems = invoiceItemEntryDOs.stream()
                    .filter(entry -> Objects.equals(firstInvoiceEntryId, entry.getLong("invoiceheadentryid")))
                    .collect(Collectors.toList());
        }

        // findAny picks some item with a non-blank goods name, not necessarily the first in row
        // order. With no match, the name becomes empty and the tax class null.
        DynamicObject firtInvoiceItemDO = (firstInvoiceItems != null) ? firstInvoiceItems.stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getString("goodsname")))
                .findAny().orElse(null) : null;

        String goodName = "";
        Long goodCodeId = null;
        if (firtInvoiceItemDO != null) {
            goodName = firtInvoiceItemDO.getString("goodsname");
            String goodsCode = firtInvoiceItemDO.getString("goodscode");
            // The tax class is found by matching the item's goods code to mergecode in the cached
            // er_taxclasscode data; no match leaves goodCodeId null.
            DynamicObject taxClassCodeDO = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", "id",
                    new QFilter[]{new QFilter("mergecode", "=", goodsCode)});
            if (taxClassCodeDO != null) {
                goodCodeId = (Long) taxClassCodeDO.getPkValue();
            }
        }

        model.setValue("expensegoodsname", goodName);
        model.setValue("taxclasscode", goodCodeId);

        Long startCityId = null;
        Long destCityId = null;
        Date startDate = null;

        // 行程起至
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        // Only vehicle-type invoices with an invoice date are used. Sorted by date ascending, the
        // earliest supplies the start city and date, and the latest supplies the destination.
        List<DynamicObject> vehicleInvoiceEntryDOs = invoiceEntryDOs.stream()
                .filter(entry ->
                        vehicleInvoiceTypes.contains(entry.getString("invoicetype")) && entry.getDate("invoicedate") != null)
                .collect(Collectors.toList());

        vehicleInvoiceEntryDOs.sort(Comparator.comparing(a -> a.getDate("invoicedate")));

        if (!vehicleInvoiceEntryDOs.isEmpty()) {
            DynamicObject firstTripDO = vehicleInvoiceEntryDOs.get(0);
            DynamicObject lastTripDO = vehicleInvoiceEntryDOs.get(vehicleInvoiceEntryDOs.size() - 1);

            String startCity = firstTripDO.getString("istartcity");
            String destCity = lastTripDO.getString("idestcity");

            // The trailing localized city suffix and the special-administrative-region text are
            // removed so the names match the administrative division names used by getCityByName.
            startCity = startCity.endsWith(ResManager.loadKDString("市", "ImportInvoiceForPoolPCInOneExpenseItem_2",
                    "fi-er-formplugin", new Object[0]))
                    ? startCity.substring(0, startCity.length() - 1) : startCity;
            destCity = destCity.endsWith(ResManager.loadKDString("市", "ImportInvoiceForPoolPCInOneExpenseItem_2",
                    "fi-er-formplugin", new Object[0]))
                    ? destCity.substring(0, destCity.length() - 1) : destCity;
            startCity = startCity.replace(
                    ResManager.loadKDString("特别行政区", "ImportInvoiceForPoolPCInOneExpenseItem_3",
                            "fi-er-formplugin", new Object[0]), "");
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "ImportInvoiceForPoolPCInOneExpenseItem_3",
                    "fi-er-formplugin", new Object[0]), "");

            // When a name matches several cities, the first result is used; no match leaves the id
            // null.
            List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(startCity);
            List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(destCity);

            if (!startCityDOs.isEmpty()) {
                startCityId = (Long) startCityDOs.get(0).getPkValue();
            }

            if (!endCityDOs.isEmpty()) {
                destCityId = (Long) endCityDOs.get(0).getPkValue();
            }

            startDate = firstTripDO.getDate("invoicedate");
        }

        // With no dated vehicle invoices, all four trip fields are cleared to null. The trip city
        // field mirrors the destination.
        model.setValue("tripfrom", startCityId);
        model.setValue("tripto", destCityId);
        model.setValue("tripcityfield", destCityId);
        model.setValue("startdate", startDate);

        // 乘机人
        String passenger = invoiceEntryDOs.stream()
                .filter(entry -> vehicleInvoiceTypes.contains(entry.getString("invoicetype"))
                        && StringUtils.isNotBlank(entry.getString("passengername")))
                .map(entry -> entry.getString("passengername"))
                .findFirst().orElse("");
        model.setValue("trippassenger", passenger);

        // Codes and numbers are comma-joined in row order, then shortened by the InvoiceUtils
        // limit helpers before being stored.
        String invoiceCodeUnion = invoiceEntryDOs.stream().map(entry -> entry.getString("invoicecode"))
                .collect(Collectors.joining(","));
        // 发票链接
        model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCodeUnion));
        String invoiceNoUnion = invoiceEntryDOs.stream().map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining(","));
        // 发票号码
        model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNoUnion));
        // 发票数量
        model.setValue("invoicetotalcount", invoiceEntryDOs.size());

        // 如果开启本组织抵扣,则不用设置为0;反之,则设为0
        if (!isOrgOffset) {
            // This runs after the earlier setValue calls for the rate and tax, so without org
            // offset these zeros overwrite the values computed above.
            model.setValue("taxrate", BigDecimal.ZERO);
            model.setValue("taxamount", BigDecimal.ZERO);
        }
    }

    // 在这里把子行的数据删除了，不能放到删除之后，那时子行都删除了，数据为空了
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions from the invoice grid cascade, and an empty index array or an empty grid
        // does nothing.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            // 发票明细
            int[] rowIndexs = e.getRowIndexs();
            if (rowIndexs == null || rowIndexs.length == 0) {
                return;
            }

            IDataModel model = this.getModel();
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            if (invoiceEntry.size() == 0) {
                return;
            }

            // Maps the deleted row indexes to their pks and keeps only non-zero ids, so rows
            // without a pk do not remove items whose head id is 0.
            Set<Long> invoiceEntryIds = Arrays.stream(rowIndexs)
                    .mapToObj(index -> invoiceEntry.get(index))
                    .map(entry -> (Long) entry.getPkValue())
                    .filter(id -> !Objects.equals(id, 0L)) // 如果不过滤掉,将删除正确的发票明细行
                    .collect(Collectors.toSet());

            DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");
            List<Integer> needDeleteInvoiceItemEntryRowIndexs = Lists
                    .newArrayListWithCapacity(invoiceItemDOs.size());
            // Collects, in ascending order, the indexes of item rows whose invoiceheadentryid
            // points at a deleted invoice.
            for (int i = 0; i < invoiceItemDOs.size(); i++) {
                if (invoiceEntryIds.contains(invoiceItemDOs.get(i).getLong("invoiceheadentryid"))) {
                    needDeleteInvoiceItemEntryRowIndexs.add(i);
                }
            }

            if (!needDeleteInvoiceItemEntryRowIndexs.isEmpty()) {
                // The child rows are removed in one call inside beginInit/endInit, the model's
                // init mode; endInit must follow every beginInit.
                model.beginInit();
                model.deleteEntryRows("invoiceitementry",
                        needDeleteInvoiceItemEntryRowIndexs.stream().mapToInt(Integer::intValue).toArray());

                model.endInit();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Labels are set once the bound data is available, so a reopened record shows its count
        // and total.
        super.afterBindData(e);
        this.updateInvoiceLabel();

    }

    /**
     * The total label is the sum of totalamount over all invoice rows. With no currency, the sign
     * is empty and the precision 4. Example: rows of 100 and 50.5 with a two-decimal currency pass
     * 150.5 and precision 2 to the formatter.
     */
    private void updateInvoiceLabel() {
        IDataModel dataModel = this.getModel();
        Label totalencashamountlabel = (Label) this.getControl("totalencashamountlabel");
        Label totalticketmountlabel = (Label) this.getControl(TOTALTICKETMOUNTLABEL);
        DynamicObjectCollection collection = dataModel.getEntryEntity("invoiceentry");
        BigDecimal sumtotal = BigDecimal.ZERO;

        for (DynamicObject o : collection) {
            sumtotal = sumtotal.add(o.getBigDecimal("totalamount"));
        }

        String currencySign = "";
        int amountPrecition = 4;
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
        }

        int ticketSize = collection.size();
        // Each label is set only if that control exists on the layout.
        if (null != totalticketmountlabel) {
            totalticketmountlabel.setText(String.valueOf(ticketSize));
        }

        String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, sumtotal, amountPrecition);
        // 金额合计
        if (null != totalencashamountlabel) {
            totalencashamountlabel.setText(amountStr);
        }

    }

    /**
     * 点击发票号码查看发票
     *
     * @param hlcEvent e
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);

        String fieldName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();

        // Only clicks on the invoice number of rows that came from the invoice cloud open the
        // viewer.
        if (StringUtils.equals(fieldName, "invoiceno")) {
            DynamicObject dataEntity = getModel().getDataEntity(true);

            String invoiceFrom = (String) getModel().getValue("invoicefrom", rowIndex);
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                // The clicked serial plus every serialno_merge whose keyserialno equals it are
                // shown together. Row A with merge rows (A,B) and (A,C) gives [A, B, C], with B
                // and C in set order.
                DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
                // The entity type may lack the invoicemerge entry; then the collection stays empty
                // and only the clicked serial is shown.
                boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties()
                        .containsKey("invoicemerge");
                if (hasInvoiceMergeEntry) {
                    invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
                }

                String serialNo = (String) getModel().getValue("serialno", rowIndex);

                List<String> serialNos = Lists.newArrayList(serialNo);

                Set<String> serialNosFromInvoiceMergeEntry = invoiceMergeEntryDOs.stream()
                        .filter(invoiceMerge -> StringUtils
                                .equals(invoiceMerge.getString("keyserialno"), serialNo))
                        .map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
                        .collect(Collectors.toSet());

                serialNos.addAll(serialNosFromInvoiceMergeEntry);

                this.showInvoiceList(serialNos);

            }
        }
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // Blank serials are removed in place, so the caller's list is changed.
        serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));

        String taxRegNum = this.getTaxRegNum();
        // Without a tax registration number the viewer is not opened and the user is asked to
        // configure invoice cloud for the org.
        if (StringUtils.isBlank(taxRegNum)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。",
                            "ImportInvoiceForPoolPCInOneExpenseItem_4", "fi-er-formplugin", new Object[0]));
            return;
        }

        // The viewer is scoped to the current cost company's pk.
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos,
                ErCommonUtils.getPk(this.getCostCompanyDO()));
    }

    /**
     * 属性变更事件。
     *
     * @param e 参数
     */
    @Override
    @SuppressWarnings("unchecked")
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();

        // Only the first entry of the change set is read, and clearing the cost company leaves the
        // invoice area and rows untouched.
        if (StringUtils.equals(property.getName(), "costcompany")) {
            ChangeData changeData = e.getChangeSet()[0];

            Object newCostCompanyDO = changeData.getNewValue();
            if (newCostCompanyDO == null) {
                return;
            }

            // Visibility and validation are updated first, then InvoiceUtils.refresh runs for the
            // new company pk.
            updateImportInvoiceAfterEnableOrDisable();

            InvoiceUtils.refresh(this.getModel(), (Long) ((DynamicObject) newCostCompanyDO).getPkValue());


        } else if ((StringUtils.equals(property.getName(), "currency"))) {
            // A currency change alters the sign and precision, so the total label is reformatted.
            this.updateInvoiceLabel();
        }

    }

    /**
     * With an invoice-cloud config for the cost company, the import button and invoice container
     * are shown and existing rows are re-validated. Without one they are hidden and every invoice
     * row is deleted.
     */
    private void updateImportInvoiceAfterEnableOrDisable() {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig
                .getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
        if (config != null) {
            this.getView().setVisible(true, "selectinvoiceallinone", "invoice_entry_container");

            this.updateInvoiceValidateInfo(ErCommonUtils.getPk(this.getCostCompanyDO()));
        } else {
            this.getView().setVisible(false, "selectinvoiceallinone", "invoice_entry_container");
            int invoiceCount = this.getModel().getEntryRowCount("invoiceentry");
            if (invoiceCount > 0) {
                // Builds the indexes 0..count-1 so all rows are deleted in one call.
                this.getModel().deleteEntryRows("invoiceentry", IntStream.range(0, invoiceCount).toArray());
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void updateInvoiceValidateInfo(Long companyId) {
        // Returns at once when the Xh invoice cloud is enabled or the company has no config,
        // leaving the rows' validation fields as they were.
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            return;
        }

        String result = ErStdConfig.get("invoicecloud.configpattern");
        InvoiceCloudCfgBO cfgbo = KingdeeInvoiceCloudConfig.getConfig(companyId);
        if (cfgbo == null) {
            return;
        }

        String companyName = KingdeeInvoiceCloudConfig.getCompanyNameBy(companyId);
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(companyId);

        List<String> companyNames = Lists.newArrayList();
        List<String> taxRegNums = Lists.newArrayList();

        // A name containing "=" holds several company names separated by "=". The tax numbers are
        // split the same way and stay index-aligned. "A=B" with "111=222" gives names [A, B] and
        // numbers [111, 222].
        if (companyName != null && companyName.contains("=")) {
            companyNames = Arrays.asList(companyName.split("=")).stream()
                    .map(v -> InvoiceUtils.removeSign(v))
                    .collect(Collectors.toList());
            taxRegNums = Arrays.asList(taxRegNum.split("="));
        }

        IDataModel model = this.getModel();
        int invoiceCount = model.getEntryRowCount("invoiceentry");
        Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
        // Only VAT invoice types are validated. Group mode needs the config pattern "2" and more
        // than one company name; otherwise the single-org check runs on the raw name and tax
        // number.
        for (int rowIndex = 0; rowIndex < invoiceCount; rowIndex++) {
            String invoiceType = (String) model.getValue("invoicetype", rowIndex);
            if (vatInvoice.contains(invoiceType)) {
                if (StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2")
                        && companyNames.size() > 1) {
                    // 组织混合的方法
                    // 集团校验
                    this.groupValidate(model, rowIndex, companyNames, taxRegNums);
                } else {
                    // 标准配置发票云的方法
                    // 组织校验
                    this.orgValidate(model, rowIndex, companyName, taxRegNum);
                }
            }
        }
    }

    /**
     * Checks a row against a list of companies and writes flags: "1" passed, "0" failed, and a
     * blank for not checked, which covers a blank buyer name or a personal invoice.
     */
    private void groupValidate(IDataModel model, int rowIndex, List<String> companyNames, List<String> taxRegNums) {
        String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
        String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
        String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);

        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        StringBuilder validateMsg = new StringBuilder();

        if (StringUtils.isNotBlank(buyerCompanyName)) {
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);

            // On a name match the loop keeps going unless the tax number at the same index also
            // matches. A name listed twice with different tax numbers therefore passes if either
            // number equals the buyer's.
            for (int i = 0; i < companyNames.size(); i++) {
                String companyName = companyNames.get(i);
                if (StringUtils.equals(companyName, buyerCompanyName)) {
                    passVerifyBuyerName = "1";
                    if (StringUtils.equals(taxRegNums.get(i), buyerTaxNo)) {
                        passVerifyBuyerTaxNo = "1";
                        break;
                    }
                }
            }

            // A name mismatch fails both flags with one combined message; a name match with a tax
            // mismatch fails only the tax flag.
            if (!StringUtils.equals(personalInvoice, "1")) {
                if (!StringUtils.equals(passVerifyBuyerName, "1")) {
                    passVerifyBuyerName = "0";
                    passVerifyBuyerTaxNo = "0";
                    validateMsg.append(ResManager
                            .loadKDString("发票抬头与企业抬头不一致；发票税号与企业税号不一致。",
                                    "ImportInvoiceForPoolPCInOneExpenseItem_0",
                                    "fi-er-formplugin", new Object[0]));
                }

                if (StringUtils.equals(passVerifyBuyerName, "1")) {
                    if (!StringUtils.equals(passVerifyBuyerTaxNo, "1")) {
                        passVerifyBuyerTaxNo = "0";
                        validateMsg.append(
                                ResManager.loadKDString("发票税号与企业税号不一致。",
                                        "ImportInvoiceForPoolPCInOneExpenseItem_1",
                                        "fi-er-formplugin", new Object[0]));
                    }
                }
            } else {
                passVerifyBuyerName = " ";
                passVerifyBuyerTaxNo = " ";
            }
        }

        // The validation message and both flags are written on every call, so stale results on the
        // row are always replaced.
        model.setValue("validatemessage", validateMsg, rowIndex);
        model.setValue("passverifybuyername", passVerifyBuyerName, rowIndex);
        model.setValue("passverifybuyertaxno", passVerifyBuyerTaxNo, rowIndex);
    }

    /**
     * Single-org check that uses substring containment: a company name "ABC" accepts buyer name
     * "AB". The tax check also runs when the buyer name is blank, unlike the name check.
     */
    private void orgValidate(IDataModel model, int rowIndex, String companyName, String taxRegNum) {
        String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
        String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
        String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);

        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        StringBuilder validateMsg = new StringBuilder();

        if (StringUtils.isNotBlank(buyerCompanyName)) {
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            companyName = InvoiceUtils.removeSign(companyName);

            if (StringUtils.isNotBlank(companyName) && companyName.contains(buyerCompanyName)) {
                passVerifyBuyerName = "1";
            } else if (!StringUtils.equals(personalInvoice, "1")) {
                passVerifyBuyerName = "0";
                validateMsg.append(ResManager.loadKDString("发票抬头与企业抬头不一致。",
                        "ImportInvoiceForPoolPCInOneExpenseItem_5", "fi-er-formplugin", new Object[0]));
            }
        }

        if (StringUtils.isNotBlank(taxRegNum) && taxRegNum.contains(buyerTaxNo)) {
            passVerifyBuyerTaxNo = "1";
        } else if (!StringUtils.equals(personalInvoice, "1")) {
            passVerifyBuyerTaxNo = "0";
            // When both checks fail, the two messages are joined with a full-width comma.
            if (StringUtils.isNoneBlank(validateMsg)) {
                validateMsg.append('，');
            }
            validateMsg.append(ResManager.loadKDString("发票税号与企业税号不一致。",
                    "ImportInvoiceForPoolPCInOneExpenseItem_1", "fi-er-formplugin", new Object[0]));
        }

        // For personal invoices neither failure branch runs, so the message is empty and both
        // flags end up blank.
        if (StringUtils.equals(personalInvoice, "1")) {
            passVerifyBuyerName = " ";
            passVerifyBuyerTaxNo = " ";
        }

        model.setValue("validatemessage", validateMsg, rowIndex);
        model.setValue("passverifybuyername", passVerifyBuyerName, rowIndex);
        model.setValue("passverifybuyertaxno", passVerifyBuyerTaxNo, rowIndex);
    }

    @Override
    protected boolean isUseExpenseDate() {
        return true;
    }
}
