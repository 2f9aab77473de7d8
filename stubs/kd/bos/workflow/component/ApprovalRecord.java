// Stand-in for the host platform.
package kd.bos.workflow.component;

public class ApprovalRecord {
}
