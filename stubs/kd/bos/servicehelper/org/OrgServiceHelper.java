// Stand-in for the host platform.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
}
