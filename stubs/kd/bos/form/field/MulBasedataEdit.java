// Stand-in for the host platform.
package kd.bos.form.field;

/** A field of many base-data references. */
public class MulBasedataEdit extends BasedataEdit {
}
