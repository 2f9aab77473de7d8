// Stand-in for the host platform.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Copies the selected rows of an entry. */
public class CopyEntryRow extends FormOperate {
}
