package kd.fi.er.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

/**
 * A form to open: its id, caption, form type, whether the opener wants a close callback, and the
 * custom parameters it gets. The form type says what kind of page the form is:
 * <ul>
 * <li>"0" a PC list of the form's entity</li>
 * <li>"1" a PC dynamic form (modal unless a show type is given)</li>
 * <li>"2" a PC bill</li>
 * <li>"3" a PC report</li>
 * <li>"5" a mobile form</li>
 * <li>"6" a mobile bill</li>
 * <li>"7" a PC dynamic form, as "1"</li>
 * <li>"8" a mobile base data form</li>
 * <li>"11" a mobile form shown in place of the current page</li>
 * <li>"14" a PC modal dialog, sized by width and height</li>
 * </ul>
 * The show parameter is made once, on the first call of {@link #getFormShowParameter()}; what the
 * caller changes on it is kept, and the custom parameters are put on it again at every call, so
 * parameters added to the model later still reach the form.
 */
public class FormModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_LIST = "0";
    public static final String TYPE_FORM = "1";
    public static final String TYPE_BILL = "2";
    public static final String TYPE_REPORT = "3";
    public static final String TYPE_MOB_FORM = "5";
    public static final String TYPE_MOB_BILL = "6";
    public static final String TYPE_FORM_OTHER = "7";
    public static final String TYPE_MOB_BASE = "8";
    public static final String TYPE_MOB_CURRENT = "11";
    public static final String TYPE_DIALOG = "14";

    private String formId;
    private String formName;
    private String formType;
    private Boolean callBack = Boolean.FALSE;
    private Map<String, Object> customParam;
    private ShowType showType;
    private String targetKey;
    private int width;
    private int height;
    private Boolean showTitle;
    /**
     * Transient, so it is not serialized: after deserialization it is null and the next call makes
     * a new one, without the changes made on the old one.
     */
    private transient FormShowParameter formShowParameter;

    public FormModel(String formId, String formName, String formType) {
        this(formId, formName, formType, Boolean.FALSE);
    }

    public FormModel(String formId, String formName, String formType, Boolean callBack) {
        this(formId, formName, formType, callBack, new HashMap<String, Object>());
    }

    public FormModel(String formId, String formName, String formType, Boolean callBack,
            Map<String, Object> customParam) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        // A null callback becomes false, so getCallBack never answers null.
        this.callBack = callBack == null ? Boolean.FALSE : callBack;
        // A null map is replaced so the loop in getFormShowParameter never meets null. A map that
        // is given is kept, not copied, so what the caller puts into it later still reaches the
        // form.
        this.customParam = customParam == null ? new HashMap<String, Object>() : customParam;
    }

    public String getFormId() {
        return formId;
    }

    public Boolean getCallBack() {
        return callBack;
    }

    public void setCallBack(Boolean callBack) {
        this.callBack = callBack == null ? Boolean.FALSE : callBack;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam == null ? new HashMap<String, Object>() : customParam;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * The custom parameters are put on again at every call. A changed value overwrites the old
     * one, but a key removed from the map stays on the parameter.
     */
    public FormShowParameter getFormShowParameter() {
        if (formShowParameter == null) {
            formShowParameter = createFormShowParameter();
        }
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        return formShowParameter;
    }

    private FormShowParameter createFormShowParameter() {
        FormShowParameter parameter;
        ShowType defaultShowType;
        // A null form type opens like "1".
        String type = formType == null ? TYPE_FORM : formType;
        switch (type) {
            case TYPE_LIST:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(formId);
                // The list form is always the same one; the entity to list goes in as the bill
                // form id.
                listShowParameter.setFormId("bos_list");
                parameter = listShowParameter;
                defaultShowType = ShowType.MainNewTabPage;
                break;
            case TYPE_BILL:
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(formId);
                parameter = billShowParameter;
                defaultShowType = ShowType.MainNewTabPage;
                break;
            case TYPE_REPORT:
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                reportShowParameter.setFormId(formId);
                parameter = reportShowParameter;
                defaultShowType = ShowType.MainNewTabPage;
                break;
            case TYPE_MOB_FORM:
                parameter = new MobileFormShowParameter();
                parameter.setFormId(formId);
                defaultShowType = ShowType.Floating;
                break;
            case TYPE_MOB_BILL:
                parameter = new MobileBillShowParameter();
                parameter.setFormId(formId);
                defaultShowType = ShowType.Floating;
                break;
            case TYPE_MOB_BASE:
                parameter = new MobileBaseShowParameter();
                parameter.setFormId(formId);
                defaultShowType = ShowType.Floating;
                break;
            case TYPE_MOB_CURRENT:
                parameter = new MobileFormShowParameter();
                parameter.setFormId(formId);
                defaultShowType = ShowType.InCurrentForm;
                break;
            // Covers "1", "7", "14" and any type not named above.
            default:
                parameter = new FormShowParameter();
                parameter.setFormId(formId);
                defaultShowType = ShowType.Modal;
                break;
        }
        if (formName != null) {
            parameter.setCaption(formName);
        }
        // A show type set on the model wins over the type's default. It and the settings below
        // count only when set before the first call, because later calls reuse the parameter.
        parameter.getOpenStyle().setShowType(showType == null ? defaultShowType : showType);
        if (targetKey != null) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        // Only sizes above zero are used. For example, width 800 with height 0 sets only the
        // width, "800".
        if (width > 0 || height > 0) {
            StyleCss styleCss = new StyleCss();
            if (width > 0) {
                styleCss.setWidth(String.valueOf(width));
            }
            if (height > 0) {
                styleCss.setHeight(String.valueOf(height));
            }
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // Boxed so that "not set" can be told from false; null leaves the parameter's own default.
        if (showTitle != null) {
            parameter.setShowTitle(showTitle.booleanValue());
        }
        return parameter;
    }
}
