package kd.fi.er.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What an entry of a main page opens: form id, caption, form type (as in {@link FormModel}), whether
 * a close callback is wanted, and the custom parameters of the form. The custom parameter map is
 * never null, so callers can put into it directly.
 */
public class MainPageModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String formName;
    private String formType;
    private Boolean callBack;
    private Map<String, Object> customParam;

    public MainPageModel(String formId, String formName, String formType) {
        this(formId, formName, formType, Boolean.FALSE);
    }

    public MainPageModel(String formId, String formName, String formType, Boolean callBack) {
        this(formId, formName, formType, callBack, new HashMap<String, Object>());
    }

    public MainPageModel(String formId, String formName, String formType, Boolean callBack,
            Map<String, Object> customParam) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        // A null callback becomes false, so getCallBack never answers null.
        this.callBack = callBack == null ? Boolean.FALSE : callBack;
        // A null map is replaced. A map that is given is kept, not copied, so changes made by the
        // caller or through getCustomParam are shared.
        this.customParam = customParam == null ? new HashMap<String, Object>() : customParam;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getFormType() {
        return formType;
    }

    public Boolean getCallBack() {
        return callBack;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
