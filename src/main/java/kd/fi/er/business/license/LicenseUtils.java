package kd.fi.er.business.license;

import java.util.Set;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Licence checks by application: a form opens only when the tenant's licensed modules hold the
 * application.
 */
public class LicenseUtils {

    public static void checkLicenseByAppId(PreOpenFormEventArgs e, String appId) {
        checkLicenseByAppIds(e, new String[]{appId});
    }

    /**
     * Cancels the opening unless at least one of the applications is licensed.
     */
    public static void checkLicenseByAppIds(PreOpenFormEventArgs e, String[] appIds) {
        Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
        // A null module set or null ids fall through to the cancel. Module names are compared
        // ignoring case.
        if (licenseModules != null && appIds != null) {
            for (String appId : appIds) {
                if (licenseModules.stream().anyMatch(module -> module != null && module.equalsIgnoreCase(appId))) {
                    return;
                }
            }
        }
        // Reached only when no id matched, including for an empty array.
        e.setCancel(true);
        e.setCancelMessage(String.format("未购买许可：%s", appIds == null ? "" : String.join(",", appIds)));
    }
}
