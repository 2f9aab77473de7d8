/*
 * Blocks this form from opening when the license check for the ESC_TRAIS group reports no license,
 * passing on the check's message and the form it names for display on cancel.
 */
package kd.fi.er.formplugin.trip;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class TripCheckLicensePlugin extends AbstractFormPlugin {

    public static final String TRIP_GROUP = "ESC_TRAIS";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(TRIP_GROUP);
        e.setCancel(!checkResult.getHasLicense());
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
