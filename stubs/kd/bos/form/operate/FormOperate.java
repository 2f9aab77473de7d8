// Stand-in for the host platform.
package kd.bos.form.operate;

/** An operation a form runs. */
public class FormOperate extends AbstractOperate {
}
