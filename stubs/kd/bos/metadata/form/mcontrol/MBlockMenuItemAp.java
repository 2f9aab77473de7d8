// Stand-in for the host platform.
package kd.bos.metadata.form.mcontrol;

public class MBlockMenuItemAp {
}
