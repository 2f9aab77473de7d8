/*
 * Adds invoice import and expense linking to mobile reimbursement forms, including handling of
 * what the mobile import page returns. processInvoiceVO builds the chain of invoice services
 * unless the subclass check vetoes it. The "relatelabelap" click opens the relate form only when
 * the required entries have rows, after every row has a primary key. closedCallBack parses the
 * mobile import result, saves attachments and refreshes the page rules. Deleting invoice, expense
 * or trip rows clears stale invoice–expense links when automatic mapping is off.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Desc 抽象移动报销类发票导入业务类
 */
public abstract class AbstractImportInvoiceNonautoMobPlugin extends AbstractImportInvoiceNonautoPlugin
    implements InvoiceMobClientInterface {

    /**
     * Logger used by closedCallBack to record the raw data returned from the mobile invoice
     * import.
     */
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobPlugin.class);

    /**
     * Does nothing when the subclass check returns true; otherwise it registers the services in
     * order: duplicate removal, pre-handling, copying invoice data into invoice entries,
     * red-offset balance write-back, the pre-import step and entry creation.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        if (check(invoiceContext)) return;

        // 预处理服务
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        // 复制信息服务
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService =
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        // The copy service switches to supplement mode only when the page cache holds exactly the
        // string "true" under "supplementinvoice".
        if ("true".equals(this.getPageCache().get("supplementinvoice"))) {
            ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
        }

        // 回写红冲后余额
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
                this.getView());
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // The argument order is the order in which the services are handed to the pipeline; the
        // copy step comes after duplicate removal and pre-handling.
        addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService, beforeImportInvoiceService, createInvoiceEntryServiceImpl);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        afterDelete(name);
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        afterDelete(name);
    }

    /**
     * Shared by row deletion and whole-entry deletion, which both pass the name of the entry that
     * changed.
     */
    private void afterDelete(String name) {
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[] { "automapinvoice" });
        }
        // The mapping flag is read after the enable state is refreshed; links are cleared only
        // when automatic mapping is off, because the automatic mode manages them itself.
        boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
        if (Arrays
                .asList(new String[] { "invoiceentry", "expenseentryentity",
                        "tripentry" })
                .contains(name) && !autoMapInvoice) {
            String entityId = this.getModel().getDataEntityType().getName();
            // Only daily, public and trip reimbursement bills are handled; for any other bill type
            // nothing is cleared.
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(),
                        BillOfInvoice.DailyReimburseBill);
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(),
                        BillOfInvoice.DailyReimburseBill);
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(),
                        BillOfInvoice.TripReimburseBill);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("automapinvoice".equals(key)) {
            // Only the first change in the change set is read; any value whose text parses as
            // "true", ignoring case, resets "needsuppleinvoice" to "0".
            Object automapinvoice = e.getChangeSet()[0].getNewValue();
            if (Boolean.parseBoolean(automapinvoice.toString())) {
                this.getModel().setValue("needsuppleinvoice", "0");
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // After data is bound, the enable state of "automapinvoice" is brought in line with the
        // loaded invoice rows.
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[] { "automapinvoice" });
    }

    protected abstract BillOfInvoice getBillOfInvoice();

    protected abstract boolean check(InvoiceContext invoiceContext);

    /**
     * 【移动报销-关联报销类单据】点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        // These two controls are the only ones that click dispatches; any other key falls through
        // to the default branch.
        addClickListeners(new String[] { "relateimportlabelap", "relatelabelap" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            switch (key) {
                case "relateimportlabelap":
                    importInvoiceMob(key);
                    break;
                case "relatelabelap":
                    // The subclass check runs first; a non-empty message is shown as a tip and the
                    // relate form is not opened.
                    String checkEntryEmptyMsg = checkEntryExistBeforeRelate();
                    if (StringUtils.isNotEmpty(checkEntryEmptyMsg)) {
                        getView().showTipNotification(checkEntryEmptyMsg);
                        return;
                    }

                    //【关联费用】，要求【发票】单据体行数不能为0
                    if (!checkBeforeRelate("invoiceentry")) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请先导入发票。", "ErNoAutoMapMobPlugin_1", "fi-er-formplugin", new Object[0]));
                        return;
                    }

                    // The bill-side entry IDs are set before the invoice entry IDs, and both
                    // before the relate form opens, so that new rows have keys it can refer to.
                    setBillEntryid();
                    // 设置各个单据关联发票和关联费用行的主键id
                    setEntryid("invoiceentry");

                    // The relate form opens as a floating mobile page; its close callback uses the
                    // form ID as the action ID, so the result comes back to closedCallBack under
                    // that key.
                    MobileFormShowParameter f7EntryVoucherParameter = new MobileFormShowParameter();
                    f7EntryVoucherParameter.setFormId(this.getRelateFormId());
                    f7EntryVoucherParameter.getOpenStyle().setShowType(ShowType.Floating);
                    f7EntryVoucherParameter.setCloseCallBack(new CloseCallBack(this, this.getRelateFormId()));
                    this.getView().showForm(f7EntryVoucherParameter);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Matches the import control key, so the import callback and the click handling use the same
     * identifier.
     */
    @Override
    protected String getCloseCallBackKey() {
        return "relateimportlabelap";
    }

    @Override
    protected String getClickKey() {
        return "relateimportlabelap";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    public void flexBeforeClosed(FlexBeforeClosedEvent e) {

    }

    @Override
    public void afterLoadData(EventObject e) {

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // 发票云回调返回数据
        String actionId = event.getActionId();
        // Only the mobile invoice import result is parsed here; other callbacks go only to the
        // superclass and to the attachment-deletion handling below.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:"
                        + importInvoiceReturnData.toJSONString());
                // The JSON is serialised and parsed again to bind it to the invoice VO type before
                // it is handled.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
                        SimpleXhInvoiceVO.class);

                // 保存返回日志
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                        ResManager.loadKDString("【发票云】发票云移动端返回",
                        "ImportInvoice_2", "fi-er-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s",
                        "ImportInvoice_3", "fi-er-formplugin", new Object[0]), importInvoiceReturnData.toJSONString()));

                // Invoice handling runs only when the result carries invoice data; if
                // handleXhInvoice returns false, the page rules are refreshed and the method
                // returns early, skipping attachment saving and attachment-deletion handling.
                if (null != simpleXhInvoiceVO.getInvoiceData() && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                // 处理查验结果和从发票池选择的保存附件
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());

            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                // When the result is not a JSON object, the simulator path runs only when both the
                // intranet flag and the mobile simulator option are enabled.
                InvoicePluginUtils.mobTest(this, returnData);
            }
            log.info("导入发票，刷新按钮控件");
            // Runs after every import callback that was not stopped early, so buttons reflect the
            // current invoice rows.
            invoiceDeletePageRule(isDeleting());
        }

        // Runs for every callback unless the invoice-handling branch above returned early.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    /**
     * 关联前校验单据体是否存在
     *
     * @return 校验不通过时的提示信息
     **/
    protected abstract String checkEntryExistBeforeRelate();

    /**
     * 设置发票和行程单据上的billEntryid
     */
    protected abstract void setBillEntryid();

    /**
     * 设置单据体entryId
     *
     * @param entry 单据体标识
     **/
    protected void setEntryid(String entry) {
        // Reads the entry collection from the live data entity, so the IDs set here go into the
        // model itself.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(entry);
        String entity = this.getView().getEntityId() + "." + entry;
        collection.forEach(m -> {
            Long entryId = (Long) m.getPkValue();
            // A row whose key is 0 has no ID yet; for example, with form ID F and entry
            // "invoiceentry", a new ID is generated for "F.invoiceentry". Rows that already have a
            // key keep it.
            if (Objects.equals(entryId, 0L)) {
                entryId = ORM.create().genLongId(entity);
                m.set("id", entryId);
            }
        });
    }

    /**
     * 【关联费用】之前，校验单据体必须有数据
     *
     * @param entry: 单据体标识
     * @return boolean
     **/
    protected boolean checkBeforeRelate(String entry) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(entry);
        // True when the entry has at least one row; an empty entry blocks expense linking.
        if (collection.size() > 0) {
            return true;
        }
        return false;
    }

    /*
     * 获取关联业务表单
     */
    protected abstract String getRelateFormId();
}
