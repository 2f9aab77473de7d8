// Stand-in for the host platform.
package kd.bos.form.operate.formop;

public class DeleteEntry {
}
