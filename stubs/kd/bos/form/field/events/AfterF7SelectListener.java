// Stand-in for the host platform.
package kd.bos.form.field.events;

public class AfterF7SelectListener {
}
