// Stand-in for the host platform: the answer of a licence check (on this host always a refusal).
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;
    private final FormShowParameter cancelFormShowParameter;

    private LicenseCheckResult(boolean hasLicense, String msg, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    /** A refusal with its message (this host holds no licence, so there is no other answer). */
    public static LicenseCheckResult refused(String msg) {
        return new LicenseCheckResult(false, msg, null);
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
