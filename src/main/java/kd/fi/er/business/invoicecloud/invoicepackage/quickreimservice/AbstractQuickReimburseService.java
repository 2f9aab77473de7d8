/*
 * Opens a new reimbursement bill for one quick-reimbursement configuration. Subclasses supply the
 * bill form id and the business item number. create fills open parameters from the current page,
 * the user and the invoices chosen earlier, then shows the bill as a floating mobile form in app
 * exp. value reads each organisation or person field from the current page model and falls back to
 * the page's own open parameters.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 一键报销：按业务事项配置新建报销单据，并把选中的发票带入单据（单据打开后按发票包导入）
 */
public abstract class AbstractQuickReimburseService {

    protected final QuickConfigBo config;
    protected final IFormView view;
    /**
     * Not final and not set by the constructor, so it stays null until setPlugin is called.
     */
    protected AbstractFormPlugin plugin;

    protected AbstractQuickReimburseService(QuickConfigBo config, IFormView view) {
        this.config = config;
        this.view = view;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 要新建的单据的表单标识
     */
    protected abstract String getBillFormId();

    /**
     * 业务事项编码
     */
    protected abstract String getBizItemNumber();

    public void create() {
        String billFormId = getBillFormId();
        // A blank form id, e.g. when the configuration's group is unset, shows a tip and opens
        // nothing.
        if (StringUtils.isBlank(billFormId)) {
            view.showTipNotification(ResManager.loadKDString("未匹配到可用的业务事项，请刷新界面。",
                    "AbstractQuickReimburseService_0", "fi-er-business", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("package_import_pc", "package_import_pc");
        // defaultString turns a missing business item number into an empty string, so the key is
        // always present.
        params.put("bizitem", StringUtils.defaultString(getBizItemNumber()));
        // The invoice selection is passed on unchanged from the parameters this page was opened
        // with.
        params.put("selectedInvoiceInfoBo", view.getFormShowParameter().getCustomParam("selectedInvoiceInfoBo"));
        params.put("quickreim_applier", value("applier"));
        params.put("quickreim_creator", RequestContext.get().getUserId());
        params.put("quickreim_costcompany", value("costcompany"));
        params.put("quickreim_costdept", value("costdept"));
        params.put("quickreim_company", value("company"));
        params.put("quickreim_org", value("org"));

        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(billFormId);
        showParameter.setCaption(config.getName());
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParams(params);
        showParameter.setAppId("exp");
        view.showForm(showParameter);
    }

    /**
     * 取页面上字段的值（基础资料取主键）；页面没有该字段时取打开页面时传入的参数
     */
    protected Object value(String key) {
        IDataModel model = view.getModel();
        // E.g. a costcompany basedata field whose row has key 100 yields 100; a field the model
        // lacks is read from the open parameters under the same key, possibly null.
        if (model != null && model.getProperty(key) != null) {
            Object value = model.getValue(key);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        return view.getFormShowParameter().getCustomParam(key);
    }
}
