// Stand-in for the host platform.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
}
