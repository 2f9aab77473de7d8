package kd.fi.er.formplugin.util;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Questions about the operation a form event comes from.
 */
public class FormOperateUtil {

    /** The custom parameter a copied bill is opened with. */
    public static final String ISCOPY = "iscopy";

    private FormOperateUtil() {
    }

    /**
     * Whether the form of the event was opened as a copy of another bill: the view that raised
     * the event carries the custom parameter iscopy = true.
     */
    public static boolean isCopyOperate(EventObject e) {
        // An event not raised by a form view never counts as a copy.
        if (e == null || !(e.getSource() instanceof IFormView)) {
            return false;
        }
        IFormView view = (IFormView) e.getSource();
        // Only Boolean true counts. The string "true" or a missing parameter gives false.
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam(ISCOPY));
    }

    /**
     * Whether the selected rows belong to more than one bill.
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        // Null counts as no multi-selection.
        if (rows == null) {
            return false;
        }
        Set<Object> billIds = new HashSet<>();
        for (ListSelectedRow row : rows) {
            billIds.add(row.getPrimaryKeyValue());
        }
        // Rows are grouped by primary key, so several rows of one bill still give false, as does
        // an empty selection.
        return billIds.size() > 1;
    }
}
