// Stand-in for the host platform.
package kd.bos.form.field;

/** An organisation field. */
public class OrgEdit extends BasedataEdit {
}
