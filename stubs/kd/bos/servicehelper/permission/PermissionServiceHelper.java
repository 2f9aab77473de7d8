// Stand-in for the host platform.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
