// Stand-in for the host platform.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Adds a row to an entry. */
public class NewEntry extends FormOperate {
}
