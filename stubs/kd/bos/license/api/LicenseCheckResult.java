// Stand-in for the host platform: the answer of a licence check.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;
    private final FormShowParameter cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String msg, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form to show in place of the refused one; none on this host. */
    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
