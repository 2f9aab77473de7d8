// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** What the host knows of a form: its id, caption and model type. */
public class FormConfig {
    public static final String BILL_MODEL = "BillFormModel";
    public static final String BASE_MODEL = "BaseFormModel";
    public static final String MOBILE_BILL_MODEL = "MobileBillFormModel";
    public static final String LIST_MODEL = "BillListModel";
    public static final String MOBILE_LIST_MODEL = "MobileListModel";
    public static final String DYNAMIC_MODEL = "DynamicFormModel";
    public static final String MOBILE_MODEL = "MobileFormModel";

    private String formId;
    private LocaleString caption;
    private String modelType = DYNAMIC_MODEL;

    public FormConfig() {
    }

    public FormConfig(String formId, LocaleString caption, String modelType) {
        this.formId = formId;
        this.caption = caption;
        this.modelType = modelType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
