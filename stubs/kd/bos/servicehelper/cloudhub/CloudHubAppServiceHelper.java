// Stand-in for the host platform.
package kd.bos.servicehelper.cloudhub;

public class CloudHubAppServiceHelper {
}
