// Stand-in for the host platform.
package kd.bos.form;

/** Kind of a message box. */
public enum MessageTypes {
    Default, Commit, Permission, Save
}
