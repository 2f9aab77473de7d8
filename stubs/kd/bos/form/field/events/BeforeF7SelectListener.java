// Stand-in for the host platform.
package kd.bos.form.field.events;


/** Hears a base-data field's list about to open. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
