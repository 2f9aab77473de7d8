// Stand-in for the host platform.
package kd.bos.form;

/** Kind of a confirmation prompt. */
public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
