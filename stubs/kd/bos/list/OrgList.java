// Stand-in for the host platform.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.events.ListSelectedListener;

/** A list of organisations (mobile): listeners hear the organisation chosen. */
public class OrgList extends BillList {
    private final List<ListSelectedListener> listeners = new ArrayList<>();

    public void addListSelectedListener(ListSelectedListener listener) {
        listeners.add(listener);
    }

    /** The user chooses an organisation. */
    public void listSelected(Object orgId) {
        EventObject e = new EventObject(orgId);
        for (ListSelectedListener l : new ArrayList<>(listeners)) {
            l.listSelected(e);
        }
    }
}
