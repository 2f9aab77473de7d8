/*
 * Runs invoice import for the trip reimbursement form, where the item rows in "entryentity" sit
 * under each row of "tripentry". It supplies the services that the base import uses before, during
 * and after creating item rows, plus the merge service. It also edits an existing item row by
 * adding invoice deltas to its amounts. Clicking an invoice number link gathers serial numbers
 * from three sources and shows them as an invoice list. After data binding, it sets the invoice
 * tab flag and locks the business currency option once any item row holds an invoice from the
 * invoice cloud.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销 - 平台-引入发票缓新接口 - v2
 */
public class ImportInvoiceForTripReimPCPlugin extends AbstractImportInvoiceForReimPCPlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCPlugin.class);
    /**
     * Item rows are nested: each trip row in TRIP_ENTRY owns its own TRIP_ITEM_ENTRY collection,
     * so an item is found by its trip index and its item index.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";
    private final String TRIP_ENTRY = "tripentry";

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new TripRemoveSameItemServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);
        String fieldName = hlcEvent.getFieldName();
        int tripItemRowIndex = hlcEvent.getRowIndex();
        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            // The event gives only the item row index, so the trip row is taken from the trip
            // entry's current row, and the item is looked up under that trip.
            int tripRowIndex = getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
            DynamicObject dataEntity = getModel().getDataEntity(true);

            DynamicObject tripItemEntryDO = dataEntity.getDynamicObjectCollection(TRIP_ENTRY).get(tripRowIndex).getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(tripItemRowIndex);
            String invoiceFrom = tripItemEntryDO.getString("itemfrom");
            // Only rows whose itemfrom equals the invoice cloud source open the list; for any
            // other row the click gets only the base handling.
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                Long tripItemEntryId = (Long) tripItemEntryDO.getPkValue();
                Long invoiceFromEntryId = tripItemEntryId;
                // 如果是拆分行，找原始行ID
                if (tripItemEntryDO.getBoolean("invoicefromparent")) {
                    // A split row stores the id of its source row as text in splitline, and serial
                    // numbers are then looked up under that source row rather than the split row.
                    invoiceFromEntryId = Long.parseLong(tripItemEntryDO.getString("splitline"));
                }
                List<String> serialNos = getSerialNosByItemEntryId(invoiceFromEntryId);
                // 先获取分录原有发票,有的话也要查一遍
                String rawInvoiceNo = tripItemEntryDO.getString("invoiceno_entry");
                String rawInvoiceCode = tripItemEntryDO.getString("invoicelink");
                // Both a number and a code must be present. Each is split on commas and the
                // unsplit string is kept as well, so "A,B" gives the set {A, B, A,B}; the lookup
                // then covers both the parts and the whole string.
                if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                    // 分割发票号,可能多个用逗号分隔
                    Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(","))
                            .collect(Collectors.toSet());
                    Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(","))
                            .collect(Collectors.toSet());
                    invoiceNos.add(rawInvoiceNo); // 原始发票号
                    invoiceCodes.add(rawInvoiceCode); // 原始发票代码
                    List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                    serialNos.addAll(serialNosFromInvoiceMergeEntry);
                }
                // 根据差旅明细获取和发票的关联数据
                Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
                        .filter(
                                entry -> Objects.equals(entry.getLong("expenseentryid"), tripItemEntryId)

                        )
                        .map(entry -> entry.getLong("invoiceentryid"))
                        .collect(Collectors.toSet());

                // 根据发票分录获取发票序列号
                Set<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                        .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                        .map(entry -> entry.getString("serialno"))
                        .collect(Collectors.toSet());
                serialNos.addAll(mapSerialNos);

                // Serial numbers from all three sources are combined into one list before it is
                // shown.
                showInvoiceList(serialNos);
            }
        }
    }

    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        return new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {

        // Builds the item-row creation service with the organisation offset setting and without
        // setting a selected row.
        return new CreateTripItemEntryServiceImpl(invoiceContext, getModel(), this.isOrgOffset());
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new AfterCreateTripItemEntryServiceImpl(this.getView(), invoiceContext);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Importing through the close-callback item needs at least one trip row, because item rows
        // can only exist under a trip; with no trip row the click is cancelled.
        if (StringUtils.equals(itemKey, getCloseCallBackKey())) {
            int tripEntryCount = this.getModel().getEntryRowCount("tripentry");
            if (tripEntryCount < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先添加行程，再导入发票。", "ImportInvoiceForTripReimPCPlugin_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        return "entryentity";
    }

    @Override
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            // Each trip row is made current as it is scanned, so the matching trip is still the
            // current trip row when the method returns.
            model.setEntryCurrentRowIndex(TRIP_ENTRY, tripIndex);
            DynamicObjectCollection itemEntrys = tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            for (int itemIndex = 0; itemIndex < itemEntrys.size(); itemIndex++) {
                DynamicObject itemEntry = itemEntrys.get(itemIndex);
                // At the first row whose primary key matches, the four amounts are increased by
                // the bean's deltas, the invoice number and code are replaced by their limited
                // forms, and the method returns; if no row matches, the model is left unchanged.
                // For example, an orientryamount of 100 with a delta of -20 becomes 80.
                if (Objects.equals(expenseItemEntryId, itemEntry.getPkValue())) {
                    log.info("修改第" + (tripIndex + 1) + "行行程, 第" + (itemIndex + 1) + "行差旅项目数据");
                    BigDecimal reimAmount = (BigDecimal) model.getValue("orientryamount", itemIndex, tripIndex);
                    BigDecimal airportConstructionFeeAmount = (BigDecimal) model.getValue("airportconstructionfee", itemIndex, tripIndex);
                    BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", itemIndex, tripIndex);
                    BigDecimal excludedAmount = (BigDecimal) model.getValue("notaxamount", itemIndex, tripIndex);

                    model.setValue("orientryamount", reimAmount.add(invoiceEditItemBean.getDeltaTotalAmount()),
                            itemIndex, tripIndex);
                    model.setValue("airportconstructionfee", airportConstructionFeeAmount.add(invoiceEditItemBean.getDeltaAirportConstructionFee()), itemIndex, tripIndex);
                    model.setValue("taxamount", taxAmount.add(invoiceEditItemBean.getDeltaTaxAmount()), itemIndex, tripIndex);
                    model.setValue("notaxamount", excludedAmount.add(invoiceEditItemBean.getDeltaExcludeTaxAmount()), itemIndex, tripIndex);
                    model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), itemIndex, tripIndex);
                    model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceEditItemBean.getInvoiceCode()), itemIndex, tripIndex);
                    return;
                }
            }
        }
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        super.processWhenInvoiceIsDisable();
        // The view-invoice button follows the invoice switch: it is hidden here and shown again in
        // processWhenInvoiceIsEnable.
        this.getView().setVisible(Boolean.FALSE, new String[]{"viewinvoice"});
    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        super.processWhenInvoiceIsEnable();
        this.getView().setVisible(Boolean.TRUE, new String[]{"viewinvoice"});
    }

    /**
     * 初始化发票信息页签
     */
    protected void showInvoiceEntry() {
        // The invoice tab flag is true only when a company is set and its parameter
        // isusedmonthlyinvoiceentry equals 1; the flag is written without a database field.
        boolean isShow = false;
        DynamicObject companyDO = (DynamicObject) this.getModel().getValue("company");
        Long companyId = null;
        if (companyDO != null) {
            companyId = (Long) companyDO.getPkValue();
            int showInvoiceEntry = SystemParamterUtil.getloancheckparam(companyId, "isusedmonthlyinvoiceentry");
            isShow = showInvoiceEntry == 1;
        }
        ErCommonUtils.setValueWithoutDBField(this.getModel(), "isshowinvoiceentry", isShow);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控制发票信息页签
        showInvoiceEntry();

        // 未勾选业务币别时不处理
        if (!(Boolean) this.getModel().getValue("iscurrency")) {
            return;
        }
        // 控制业务币别的可修改状态
        boolean enable = true;
        DynamicObjectCollection tripColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (DynamicObject trip : tripColl) {
            // enable becomes false as soon as any trip has an item row from the invoice cloud with
            // a non-blank invoice number, and the scan stops there; an empty trip list leaves it
            // true.
            enable = !trip.getDynamicObjectCollection("entryentity").stream().anyMatch(v ->
                    StringUtils.equals(ItemFrom.InvoiceCloud.getValue(), v.getString("itemfrom")) && StringUtils.isNotBlank(v.getString("invoiceno_entry"))
            );
            if (!enable) {
                break;
            }
        }

        // 结算方式未锁定业务币别时才设置可修改状态
        if (this.getPageCache().get("AbstractTripStdCtrlPlugin-iscurrency-settlementtype") == null) {
            getView().setEnable(enable, "iscurrency");
        }
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected String getClickKey() {
        return "selectinvoice";
    }

    @Override
    protected List<InvoiceValidator> addInvoiceValidators() {
        // Returns a single validator, the trip card currency check.
        return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
    }

}
