// Stand-in for the host platform.
package kd.bos.form.operate;

public class FormOperate {
}
