// Stand-in for the host platform.
package kd.bos.form.events;


/** Hears pager clicks. */
public interface PagerClickListener {
    default void pagerClick(PagerClickEvent e) {
    }
}
