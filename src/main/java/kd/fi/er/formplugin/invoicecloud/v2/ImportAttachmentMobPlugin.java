/*
 * Mobile-side plugin that lets a bill import invoice attachments from a third-party invoice folder
 * and keeps a visible attachment count up to date. Tapping selectinvoice opens the mobile import
 * page with the bill id, cost company, tax registration number and entity name; when that page
 * closes under the "IMPORT_INVOICE_IN_MOB" action id, the returned JSON is mapped to a
 * SimpleXhInvoiceVO and its attachment data is saved. Tapping viewinvoice opens the attachment
 * page, whose delete results are handled in the same closed callback. The count label is refreshed
 * after binding, save or submit, custom events, attachment row deletion and every closed callback.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * 单据页面导入第三方票夹插件-移动端
 */
public class ImportAttachmentMobPlugin extends ImportAttachmentPlugin implements InvoiceMobClientInterface {

    private static final Log logger = LogFactory.getLog(ImportAttachmentMobPlugin.class);

    private static final String INVOICE_ATTACH_COUNT = "invoiceattachcount";

    private static final String INVOICE_ATTACH_TOOLBAR = "invoicecloudtoolbar";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] controlIds = new String[]{ "selectinvoice", "viewinvoice" };
        // Click events from both controls arrive in click, which routes them by control key.
        addClickListeners(controlIds);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (key.equalsIgnoreCase("selectinvoice")) {
                // 从第三方发票云，选择发票
                this.setClickKey(key);
                showSelectInvoiceMobPage();
            } else if (key.equalsIgnoreCase("viewinvoice")) {
                //查看发票
                if (this.getModel().getProperty("invoiceattachinfo") != null && this.getView().getModel().getEntryRowCount("invoiceattachinfo") == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无发票附件数据。", "ImportAttachmentMobPlugin_0", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Sets the click key before opening the page so the delete callback can be
                // recognised when the page closes.
                this.setClickKey("delete_attach_callback_key");
                showDeleteAttachPage();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ShowInvoiceCloudPageUtil.registCheckback(this);
        setInvoiceAttachCount();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object operation = afterDoOperationEventArgs.getSource();
        if (operation instanceof Save || operation instanceof Submit) {
            setInvoiceAttachCount();
        }
    }

    @Override
    protected void setInvoiceCloudEnable(DynamicObject costCompany) {
        super.setInvoiceCloudEnable(costCompany);

        boolean invoiceIsEnabled = false;
        String proName = invoiceCloudEnableKey();
        if(this.getModel().getDataEntityType().getProperty(proName) != null) {
            // The toolbar shows only when the form has the enable property named by
            // invoiceCloudEnableKey and its value is true; if the property is missing, the toolbar
            // is hidden.
            invoiceIsEnabled = (Boolean) this.getModel().getValue(proName);
        }
        this.getView().setVisible(invoiceIsEnabled, new String[]{INVOICE_ATTACH_TOOLBAR});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Any other action id skips attachment saving but still goes through delete handling and
        // the count refresh below.
        if (Objects.equals(actionId,"IMPORT_INVOICE_IN_MOB")){
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                logger.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);

                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject
                        .parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // Re-serialises the JSONObject into the VO type; a result with no attach data
                // saves nothing.
                if (simpleXhInvoiceVO != null && simpleXhInvoiceVO.getAttachData() != null) {
                    InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
                }
            }
        }
        // 处理删除发票附件的回调
        InvoicePluginUtils.handleDeleteAttachment(this,new InvoiceEvent<>(event));
        setInvoiceAttachCount();
    }

    /**
     * 显示导入发票界面
     */
    private void showSelectInvoiceMobPage() {
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(getBillId());//提前生成id
        // The bill id is generated before this check, so a bill with no cost company still gets an
        // id but no page is opened.
        DynamicObject costCompanyDO = getCostCompanyDO();
        if (costCompanyDO == null) {
            return;
        }
        importRequestParam.setInvoiceCompanyId((Long) costCompanyDO.getPkValue());
        importRequestParam.setTaxRegNum(getTaxRegNum());
        importRequestParam.setEntityName(this.getModel().getDataEntityType().getName());
        // 显示导入发票移动端云页面
        InvoiceService.getInstanceService()
                .showImportInvoicePageInMob(this, getModel(),
                        new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"), importRequestParam);
    }

    private String getBillId(){
        // Reuses the model's existing bill id or generates one, so the import page and any saved
        // attachments refer to the same bill even before its first save.
        Long billId = ErCommonUtils.genBillIdIfNotExist(this.getModel());
        return String.valueOf(billId);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        setInvoiceAttachCount();
    }

    /**
     * 设置第三方票夹的附件数量
     */
    private void setInvoiceAttachCount() {
        IFormView view = this.getView();
        // The count is taken from the view, and the label shows it in full-width parentheses: a
        // count of 3 shows as "（3）".
        long count = AttachmentCountUtils.getInvoiceAttachmentCount(view);

        Label countLabel = (Label) view.getControl(INVOICE_ATTACH_COUNT);
        countLabel.setText(String.format("（%d）", count));
        // Pushes the changed label to the client; setting the text alone does not refresh the
        // rendered control.
        view.updateView(countLabel.getKey());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Only deletions from the attachment entry change the count; deletions from other entries
        // are ignored.
        if (entryName.equalsIgnoreCase("invoiceattachinfo")) {
            setInvoiceAttachCount();
        }
    }

    @Override
    protected String getCloseCallBackKey() {
        // Must equal the action id checked in closedCallBack and passed to the CloseCallBack when
        // the import page opens; otherwise imported attachments would never be saved.
        return "IMPORT_INVOICE_IN_MOB";
    }
}
