// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** Hears a mobile list pulled down to refresh. */
public interface AfterMobileListPushDownRefreshListener {
    void afterMobileListPushDownRefresh(EventObject e);
}
