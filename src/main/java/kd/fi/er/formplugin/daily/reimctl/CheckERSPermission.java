/*
 * Stops the attached form from opening when the license check for the "ESC_ERS" perform group
 * reports no license.
 */
package kd.fi.er.formplugin.daily.reimctl;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 如果ERS未部署，此插件拦截打开相应表单
 */
public class CheckERSPermission extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        final LicenseCheckResult res = LicenseServiceHelper.checkPerformGroup("ESC_ERS");
        // Cancelling here keeps the form closed and shows the license result's own message.
        if (!res.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(res.getMsg());
        }
    }
}
