// Stand-in for the host platform.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Deletes the selected rows of an entry. */
public class DeleteEntry extends FormOperate {
}
