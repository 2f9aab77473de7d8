// Stand-in for the host platform.
package kd.bos.form.operate.botp;

public class Push {
}
