// Stand-in for the host platform.
package kd.bos.log.api;

public class AppLogInfo {
}
