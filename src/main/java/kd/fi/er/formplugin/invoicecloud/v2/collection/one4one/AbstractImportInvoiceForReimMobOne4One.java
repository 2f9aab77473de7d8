/*
 * Adapts one-by-one invoice import to the mobile client. A click on importinvoiceonebyone starts
 * importInvoiceMob. The returned page comes back into closedCallBack under action
 * IMPORT_INVOICE_IN_MOB, where returned JSON becomes invoices and attachments. The deletion page
 * rule is refreshed after every return under that action. The same key serves as the click key and
 * the close-callback key, and the company is read from the company field rather than the cost
 * company.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * <p>
 * 报销单逐张导入发票移动端插件</br>
 */
public abstract class AbstractImportInvoiceForReimMobOne4One extends
    AbstractImportInvoiceForReimOne4One implements InvoiceMobClientInterface {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimMobOne4One.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"importinvoiceonebyone"
        });
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getCloseCallBackKey() {
        return "importinvoiceonebyone";
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();

        // Events whose source is not a control are ignored; the key is matched without regard to
        // case.
        if (!(source instanceof Control)) {
            return;
        }

        Control ctl = (Control) source;
        String key = ctl.getKey();

        if ("importinvoiceonebyone".equalsIgnoreCase(key)) {
            this.importInvoiceMob(key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();

        // Only this action id is handled here; super.closedCallBack is not called.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();

            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);

                // Round-trips the map through JSON text to bind it into SimpleXhInvoiceVO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(
                    importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);

                // handleXhInvoice runs only when invoice data is present; if it returns false,
                // attachments are skipped. A null or empty invoice list still goes on to save
                // attachments.
                if (simpleXhInvoiceVO.getInvoiceData() != null
                    && !simpleXhInvoiceVO.getInvoiceData().isEmpty()
                    && !handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                    // 刷新发票删除相关的页面规则
                    this.invoiceDeletePageRule(this.isDeleting());
                    return;
                }

                InvoicePluginUtils.saveAttachment(this, this.getView(),
                    simpleXhInvoiceVO.getAttachData());

            } else {
                // A return value that is not JSON is used only when both the intranet flag and the
                // mobile simulator flag are on, and it then feeds mobTest; otherwise it is
                // ignored.
                if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }

            // 刷新发票删除相关的页面规则
            this.invoiceDeletePageRule(this.isDeleting());
        }
    }

    @Override
    protected String getClickKey() {
        return "importinvoiceonebyone";
    }
}
