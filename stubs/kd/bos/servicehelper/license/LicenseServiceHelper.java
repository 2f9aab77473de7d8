// Stand-in for the host platform.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
}
