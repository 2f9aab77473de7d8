// Stand-in for the host platform.
package kd.bos.form.plugin.list;

import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;

/** The base of a mobile base-data list opened to pick items. */
public class AbstractMobF7Plugin extends AbstractMobListPlugin {
    public void itemSelect(ItemSelectEvent e) {
    }

    public void select(SelectEvent e) {
    }

    public void query(QueryListEvent e) {
    }

    public void backPressed(BackPressedEvent e) {
    }

    /** The picking ends with the rows chosen: by default they go back to the form that opened the list. */
    public void endSelect(EndSelectEvent e) {
        getView().returnDataToParent(e.getData());
    }
}
