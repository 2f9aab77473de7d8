package kd.fi.er.formplugin.daily.web.util;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.pool.mobile.ExpensePoolBillMobPlugIn;

import org.apache.commons.lang3.StringUtils;

/**
 * The applier card of a bill: the labels that show who applies, for which department and who
 * bears the cost, and the button that changes the applier.
 */
public class ShowUserInfoUtils {

    public static final String CHANGE_APPLIER = "changeapplier";

    private ShowUserInfoUtils() {
    }

    /**
     * Fills the applier card from the model. A bill without an applier (one that no base plug-in
     * fills, such as an expense record or a billing pool bill) first takes the signed-in user's
     * applier, company, department and currency, as the mobile expense record does. A label the
     * form does not have is skipped. A phone number the user has just entered (page cache
     * "newtel") wins over the stored one and is written back to the model.
     */
    public static void initUserInfo(IDataModel model, IFormView view) {
        // Defaults are filled before the applier is read below.
        if (model.getValue("applier") == null) {
            ExpensePoolBillMobPlugIn.initUserInfo(model, view);
        }
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        String applierPicUrl = null;
        if (applier != null) {
            // The key is cast to Long; any other key type throws ClassCastException.
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        setText(view, "applierv", nameOf(applier));
        setText(view, "orgv", nameOf(model.getValue("org")));
        setText(view, "costdeptv", nameOf(model.getValue("costdept")));
        setText(view, "costcompanyv", nameOf(model.getValue("costcompany")));
        Object position = model.getValue("applierpositionstr");
        setText(view, "applierpositionv", position == null ? null : position.toString());

        String tel = (String) model.getValue("tel");
        String newTel = view.getPageCache().get("newtel");
        // The cached number wins and is written to the model, so a save keeps it.
        if (newTel != null) {
            tel = newTel;
            model.setValue("tel", tel);
        }
        setText(view, "telv", tel);

        Image applierPic = view.getControl("applierpic");
        if (applierPic != null) {
            applierPic.setUrl(applierPicUrl);
        }
        Label creditLevel = view.getControl("creditlevel");
        // Credit level needs both an applier and the label. An empty level hides the label rather
        // than showing blank text.
        if (applier != null && creditLevel != null) {
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(String.valueOf(applier.getPkValue()), view);
            if (StringUtils.isEmpty(creditlevelStr)) {
                view.setVisible(false, "creditlevel");
            } else {
                creditLevel.setText(creditlevelStr);
            }
        }
    }

    private static String nameOf(Object value) {
        // A null or non-object value shows as no text.
        if (!(value instanceof DynamicObject)) {
            return null;
        }
        return ((DynamicObject) value).getLocaleString("name").getLocaleValue();
    }

    private static void setText(IFormView view, String key, String text) {
        Label label = view.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * The applier can be changed only on a bill still being drafted: the button is hidden when
     * the bill is viewed, or is past the draft (A) or returned (D) status.
     */
    public static void hiddenChangeApplier(IFormView view) {
        String billStatus = (String) view.getModel().getValue("billstatus");
        // The button stays only when the bill is not viewed and its status is unset, A or D.
        boolean editable = !OperationStatus.VIEW.equals(view.getFormShowParameter().getStatus())
                && (billStatus == null || "A".equals(billStatus) || "D".equals(billStatus));
        if (!editable) {
            view.setVisible(Boolean.FALSE, CHANGE_APPLIER);
        }
    }
}
