// Stand-in for the host platform.
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
}
