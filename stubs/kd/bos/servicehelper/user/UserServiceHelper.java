// Stand-in for the host platform.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
