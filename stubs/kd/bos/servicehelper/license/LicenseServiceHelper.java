// Stand-in for the host platform: the licence service. This host holds no licence, so every check is refused.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        String msg = String.format(ResManager.loadKDString("没有“%s”的许可，请联系管理员。", "LicenseServiceHelper_0", "bos-servicehelper"), groupNumber);
        return LicenseCheckResult.refused(msg);
    }

    /** The licensed modules: none. */
    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
