// Stand-in for the host platform: an operation on an entity's data (save, submit, audit, ...); the form operation carries key and option.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
}
