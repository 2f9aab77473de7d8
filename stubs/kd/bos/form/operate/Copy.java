// Stand-in for the host platform.
package kd.bos.form.operate;

/** Copies a bill into a new one. */
public class Copy extends FormOperate {
    private String viewBillFormId;

    public void setViewBillFormId(String formId) {
        this.viewBillFormId = formId;
    }

    public String getViewBillFormId() {
        return viewBillFormId;
    }
}
