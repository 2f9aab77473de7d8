/*
 * Mobile form plugin for the daily expense reimbursement bill that fills in the shared mobile
 * invoice-import base class with expense-item choices: the before-import service, the
 * entry-creation service and the bill type. It keeps the invoice label and expense amount current
 * after data binding, invoice row deletion, currency changes and the post-import reload. It also
 * routes clicks on the invoice image, the invoice count label and the add button. Clicking the
 * invoice image gathers serial numbers for the current expense row from three sources and shows
 * them. Import results come back through closedCallBack under "IMPORT_INVOICE_IN_MOB", where the
 * payload is logged, its invoices handled, its attachments saved and the page rule reset.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.MobShowUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 日常费用报销单-移动端-导入发票
 **/
public class ImportInvoiceForDailyReimMobPlugin extends AbstractImportInvoiceForReimMobPlugin {
    private static  final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobPlugin.class);

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The service is given the form's model so it can read and change the bill that is being
        // imported into.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the base class setup so a new bill has an id; the helper only generates one
        // when none exists.
        ErCommonUtils.genBillIdIfNotExist(getModel());
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // 重新设置费用明细相关控件为可见
        getView().setVisible(true,
                "expenseentryentity", "flexpanelap9", "expenseflex", "reimbursecontrolinfo");
        // Label, amount, cloud-enable state and account rules are refreshed after the base reload,
        // so they reflect the entries the import has just changed.
        InvoicePluginUtils.updateInvoiceLabel(getView());
        CommonViewControlUtil.setExpenseAmount(getModel(), getView());
        MobShowUtils.updateInvoiceCloudEnable(getModel(), getView());
        MobShowUtils.accountPageRules(getModel(), getView());


        // The "automapinvoice" control's enabled state is recomputed after the reload as well.
        InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[]{"automapinvoice"});
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        CreateExpenseItemEntryServiceImpl createExpenseItemEntryServiceImpl =
                new CreateExpenseItemEntryServiceImpl(invoiceContext, getModel(), isOrgOffset());
        return createExpenseItemEntryServiceImpl;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Only deleting invoice rows changes the invoice count and amount; deletions from other
        // entries only reach the base class.
        if (StringUtils.equals(name,"invoiceentry")) {
            InvoicePluginUtils.updateInvoiceLabel(getView());
            CommonViewControlUtil.setExpenseAmount(getModel(), getView());
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Unlike afterDeleteRow, deleting the whole invoice entry refreshes only the invoice
        // label, and the base class is not called.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name,"invoiceentry")) {
            InvoicePluginUtils.updateInvoiceLabel(getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A currency change refreshes the invoice label; every other property change only goes to
        // the base class.
        if ("currency".equals(propName)) {
            InvoicePluginUtils.updateInvoiceLabel(getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        InvoicePluginUtils.updateInvoiceLabel(getView());
        CommonViewControlUtil.setExpenseAmount(getModel(), getView());
        //在关闭弹框的时候，注册一个钩子，用来判断发票拉取新数据
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the three keys that click dispatches on.
        this.addClickListeners("image_invoice", "lbl_invoicecount", "btn_add_invoice");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        // The data entity is loaded before dispatching on the key, so the expense rows are read
        // for every branch, not only the image branch.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseItemEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "image_invoice")) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
                DynamicObject expenseEntryDO = expenseItemEntryDOs.get(rowIndex);
                // The primary key of the current expense row is what links it to invoices in steps
                // 1 and 3.
                Long itemEntryID = (Long) expenseEntryDO.getPkValue();
                // Kept as a List, so a serial number found by more than one source appears more
                // than once.
                List<String> serialNos = new ArrayList<>();
                // 1. 根据费用明细分录ID获取
                List<String> serialNosByItemEntryId = getSerialNosByItemEntryId(itemEntryID);
                serialNos.addAll(serialNosByItemEntryId);

                // 2. 根据发票合并字段如果能找到其他费用类型的发票, 则需要一并加载出来, 需要同时满足发票号与发票代码相同才可以
                String rawInvoiceNo = expenseEntryDO.getString("invoiceno_entry");
                String rawInvoiceCode = expenseEntryDO.getString("invoicelink");
                // Both fields must be non-empty; if either is empty, step 2 is skipped.
                if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                    // Example: "001,002" splits into {"001","002"}, and the whole raw string is
                    // then added, giving {"001","002","001,002"}; a single value "001" gives just
                    // {"001"}.
                    Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
                    Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
                    invoiceNos.add(rawInvoiceNo);
                    invoiceCodes.add(rawInvoiceCode);
                    List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                    serialNos.addAll(serialNosFromInvoiceMergeEntry);
                }

                // 3. 从发票与费用的关联分录获取
                Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense")
                        .stream()
                        .filter(entry -> Objects.equals(entry.getLong("expenseentryid"), itemEntryID))
                        .map(entry -> entry.getLong("invoiceentryid"))
                        .collect(Collectors.toSet());
                // Invoice rows whose primary key is one of those ids supply their serial numbers.
                List<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry")
                        .stream()
                        .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                        .map(entry -> entry.getString("serialno"))
                        .collect(Collectors.toList());
                serialNos.addAll(mapSerialNos);

                // If all three sources found nothing, showInvoiceList logs and returns without
                // opening a page.
                showInvoiceList(serialNos);
            } else if (StringUtils.equals(key, "lbl_invoicecount")) {
                // The count label shows every serial number on the bill, using the invoice cloud
                // config of the cost company.
                List<String> serialNos = getAllSerialNos();
                ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())), serialNos);
            } else if ("btn_add_invoice".equalsIgnoreCase(key)) {
                // Starts the mobile import; its result comes back through closedCallBack.
                this.importInvoiceMob(key);
            }

        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        return "expenseentryentity";
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // A null or empty list is logged and nothing is opened.
        if (serialNos == null || serialNos.isEmpty()) {
            log.info("发票序列号为空, 不需要查看发票");
            return;
        }
        // The config is looked up by the cost company's primary key, and the list is opened in the
        // mini-program view.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
    }

    /**
     * Left empty, so nothing happens here when the invoice function is disabled.
     */
    @Override
    protected void processWhenInvoiceIsDisable() {
    }

    @Override
    protected String getClickKey() {
        // Same key as the add-invoice button handled in click.
        return "btn_add_invoice";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the mobile import action is handled here; other actions go straight to the
        // attachment-delete handling at the end.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                // The JSON is serialized and parsed again to get a typed object with invoice data
                // and attachment data.
                SimpleXhInvoiceVO simpleXhInvoiceVO =
                        JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // The raw payload is logged before any handling, so it is recorded even when
                // handling fails.
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                        ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin",
                                new Object[0]),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin",
                                new Object[0]), importInvoiceReturnData.toJSONString()));
                // Invoice handling runs only when invoice data is present; attachments are saved
                // after it either way.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // On failure the method returns early, so no attachments are saved and the
                    // attachment-delete handling at the end is skipped.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, getModel())) {
                        // 如果XhInvoice处理失败了也重置指令状态
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
            } else {
                // Non-JSON return data goes to the simulator only when both configuration flags
                // are on; otherwise it is ignored.
                if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }
            log.info("导入发票，刷新按钮控件");
            //重置指令状态
            invoiceDeletePageRule(isDeleting());
        }
        //处理删除附件回调事件
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }
}
