// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds the show parameters of common forms. */
public class ShowFormHelper {
    /** The show parameter of a list of an entity's objects to pick from (F7). */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityId);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
