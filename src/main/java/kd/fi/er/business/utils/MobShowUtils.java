package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 * What the mobile bill pages show.
 */
public class MobShowUtils {

    private MobShowUtils() {
    }

    /** The invoice controls show only when the cost company uses the invoice cloud. */
    public static void updateInvoiceCloudEnable(IDataModel model, IFormView view) {
        // Models without the cost company field read it as null instead of asking for an unknown
        // property.
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        // Without a cost company the invoice controls are hidden.
        boolean enabled = costCompanyId != null && KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        view.setVisible(Boolean.valueOf(enabled), new String[] {"invoiceattachpanel", "btn_add_invoice"});
    }

    /** The receive information shows its total in the bill's currency. */
    public static void accountPageRules(IDataModel model, IFormView view) {
        // Pages without the receive entry have nothing to total.
        if (model.getProperty("accountentry") == null) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        CommonViewControlUtil.setAmountToLabel(model, view, "accountentry", "receiveamount", "label_account_amount", currency);
    }
}
