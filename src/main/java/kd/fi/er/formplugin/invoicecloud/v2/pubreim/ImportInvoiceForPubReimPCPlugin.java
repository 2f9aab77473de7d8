/*
 * PC plugin for the public reimbursement bill, built on the daily reimbursement import plugin.
 * When the bill is a draft pushed down from a purchase invoice receipt (pur_invoice),
 * afterBindData fetches that receipt's invoices. It uses the invoice entries' serial numbers, or
 * their URLs when no serial number is present. It imports the invoices without creating expense
 * items, links the expense entries with the invoice entries, and queues a client callback that
 * saves the bill. The fetchdatabtn button runs the same import on demand. Clicking the invoice
 * number or address on purchase-receipt rows opens the download URL.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.component.ImportInvoiceForPubWithoutItemService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ImageUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForPubReimPCPlugin extends ImportInvoiceForDailyReimPCPlugin {

    private final static Log log = LogFactory.getLog(ImportInvoiceForPubReimPCPlugin.class);
    private static final String CALLBACK_SAVE = "CALLBACK_SAVE";


    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public void afterBindData(EventObject e) {
        try{
            super.afterBindData(e);

            IFormView view = getView();

            // 若对公报销单来自于发票签收单下推，则直接获取发票签收单的发票信息
            DynamicObject dataEntity = view.getModel().getDataEntity();

            // The parent view's form id shows where the bill was opened from; only "pur_invoice"
            // starts the automatic import.
            String sourceFormId = CommonServiceHelper.getParentViewFormId(view);
            boolean fromPurReceipt = StringUtils.equals("pur_invoice", sourceFormId);

            //若是下推生成的暂存单据，需要自动获取发票信息并保存
            if(fromPurReceipt){
                // Import and save happen only when the bill's pk shows a push record in
                // T_ER_PUBREIMBILL_TC and the status is A.
                boolean isPush = ReimBotpUtils.isPush((Long) dataEntity.getPkValue(), "T_ER_PUBREIMBILL_TC");
                String billStatus = (String) getModel().getValue("billstatus");

                if(isPush && ErBillStatusEnum.A.toString().equals(billStatus)){
                    handleBillFromPurReceipt();
                    // The save is not run here. A client callback is queued, and clientCallBack
                    // turns it into the save operation.
                    getView().addClientCallBack(CALLBACK_SAVE);
                }
            }
        } catch (Exception ex){
            getView().showErrorNotification(ex.getMessage());
            log.error(ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles its own keys first, such as the invoice selection key, before
        // fetchdatabtn is checked here.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fetchdatabtn":
                try {
                    // 获取发票签收单的发票信息
                    handleBillFromPurReceipt();

                } catch (Exception ex) {
                    log.error(ex);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 获取发票签收单的发票信息，导入后关联费用明细与发票分录
     * @throws InvoiceCloudException
     */
    private void handleBillFromPurReceipt() throws InvoiceCloudException {
        // 获取发票数据
        List<InvoiceVO> invoiceVOS = fetchInvoiceData();
        // With no invoices, the method returns before any import or linking.
        if (CollectionUtils.isEmpty(invoiceVOS)) {
            log.info("发票签收单下推后，没有获取到发票数据");
            return;
        }
        // The import runs before the entry ids are collected, so the ids reflect the entries as
        // they stand after the import.
        IInvoiceService service = getImportInvoiceWithoutItemService(invoiceVOS);
        service.process();
        // The daily reimbursement bill descriptor supplies the expense entry name, even on this
        // public bill.
        BillOfInvoice bill = BillOfInvoice.DailyReimburseBill;
        // 获取费用明细中主键非0的分录id
        List<Long> expenseEntryIds = getEntryIds(bill.getExpenseEntryEntityName());
        // 获取发票分录中主键非0的分录id
        List<Long> invoiceEntryIds =  getEntryIds("invoiceentry");
        //关联费用明细和发票的分录
        RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(getView(), bill,expenseEntryIds, invoiceEntryIds);
        updateInvoiceValidateSummary(getView());
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e){
        super.clientCallBack(e);
        // Only CALLBACK_SAVE triggers the save; other callback names reach the parent alone.
        if(e.getName().equals(CALLBACK_SAVE)){
            this.getView().invokeOperation("save");
        }
    }

    //获取分录中主键非0的分录id
    private List<Long> getEntryIds(String entry) {
        DynamicObjectCollection entries =
                getModel().getEntryEntity(entry );
        // Rows with pk 0 are dropped. For example, pks 0, 101 and 102 give [101, 102].
        return entries.stream().filter(expenseEntry ->
                        !Objects.equals(expenseEntry.getPkValue(), 0L)).
                        map(e -> (Long)e.getPkValue()).collect(Collectors.toList());
    }

    /**
     * 获取发票数据
     */
    private List<InvoiceVO> fetchInvoiceData() {
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // 获取发票分录对象集合
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        // 获取发票信息分录中所有的发票序列号
        Set<String> serialNos = invoiceEntryDOs
                .stream()
                .filter(e -> StringUtils.isNotBlank(e.getString("serialno")))
                .map(e -> e.getString("serialno"))
                .collect(Collectors.toSet());
        log.info(String.format("发票信息分录上获取到的序列号：%s", String.join(",", serialNos)));

        // URLs are used only when no row has a serial number; the URL set is also de-duplicated.
        if (CollectionUtils.isEmpty(serialNos)) {
            //若序列号为空，则查找url
            Set<String> urls = invoiceEntryDOs
                    .stream()
                    .filter(e -> StringUtils.isNotBlank(e.getString("invaddr")))
                    .map(e -> e.getString("invaddr"))
                    .collect(Collectors.toSet());
            log.info("发票信息分录上没有序列号，把 url 传给发票云获取发票信息：" + urls);

            // With the XH invoice cloud enabled, URLs go to fetchXhInvoiceData. Otherwise
            // fetchInvoiceData also gets the key "er_publicreimbursebill_" plus the bill pk, and
            // the bill number.
            boolean xh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
            Long costCompanyId = ErCommonUtils.getPk(getCompany());

            //信航使用url接口
            if (xh){
                serialNos = ImageUtils.fetchXhInvoiceData(urls, costCompanyId);
            }else {
                serialNos = ImageUtils.fetchInvoiceData(urls, costCompanyId, "er_publicreimbursebill_" + dataEntity.getPkValue(),
                        dataEntity.getString("billno"));
            }
        }

        // 获取发票数据
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyList();
        }
        return InvoiceService.getInstanceService()
                .queryInvoicesBySerialNos(this, serialNos, getCostCompanyDO());
    }





    /**
     * 获取发票数据，组装成对象 InvoiceEntryBO ，导入到明细中
     */
    private IInvoiceService getImportInvoiceWithoutItemService(List<InvoiceVO> invoiceVOs){
        // A fresh context is filled with the invoice config, the fetched invoices, both views and
        // this plugin's class.
        InvoiceContext invoiceContext = new InvoiceContext();

        buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setView(this.getView());
        invoiceContext.setExtView(this.getExtView());
        invoiceContext.setImportInvoiceClass(this.getClass());

        // The service also takes the view, the model and the currency from getInvoiceCurrency.
        return new ImportInvoiceForPubWithoutItemService(invoiceContext, this.getView(), this.getModel(), getInvoiceCurrency());
    }



    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);
        String filedName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        // Both the invoice number and the address columns lead to the row's invaddr URL. Only rows
        // whose invoicefrom equals the PurReceipt value open the URL or show a tip. A blank URL
        // shows an "address empty" tip instead of opening anything.
        if (("invoiceno").equals(filedName) || ("invaddr").equals(filedName)) {
            String invoiceFrom = getModel().getValue("invoicefrom",rowIndex).toString();
            //采购收票的发票需要下载url内容
            if (InvoiceFrom.PurReceipt.getValue().equals(invoiceFrom)){
                Object url = getModel().getValue("invaddr", rowIndex);
                if (url != null && StringUtils.isNotBlank(url.toString())){
                    this.getView().openUrl(url.toString());
                }else {
                    String tips = ResManager.loadKDString("发票下载地址为空，无法下载。",
                            "ImportInvoiceForPubReimPCPlugin_3", "fi-er-formplugin");
                    this.getView().showTipNotification(tips);
                }
            }

        }
    }



}
