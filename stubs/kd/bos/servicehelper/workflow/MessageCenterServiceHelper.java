// Stand-in for the host platform.
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
}
