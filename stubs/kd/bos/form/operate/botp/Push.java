// Stand-in for the host platform.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

/** Pushes the selected bills down into target bills. */
public class Push extends FormOperate {
}
