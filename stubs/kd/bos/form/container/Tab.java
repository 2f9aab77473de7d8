// Stand-in for the host platform.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Tabs: the page shown, and listeners told when a page is selected. */
public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows a page without telling the listeners. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        putProperty("currentTab", tabKey);
    }

    /** The user selects a page. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
