// Stand-in for the host platform.
package kd.bos.license.api;

public class LicenseCheckResult {
}
