// Stand-in for the host platform.
package kd.bos.form.events;


/** Hears hyperlink clicks in a grid. */
public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
