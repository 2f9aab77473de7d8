// Stand-in for the host platform.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

/** Draws source bills into this bill. */
public class Draw extends FormOperate {
}
