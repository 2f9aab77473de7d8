package kd.fi.er.formplugin.util;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * What a copied bill must not take over from its original, and the header cost organisation a
 * bill was opened with.
 */
public class DataCopyUtils {

    /** Page cache keys of the header cost organisation the bill was opened with. */
    public static final String ORIGIN_COSTCOMPANY = "origin_costcompany";
    public static final String ORIGIN_COSTDEPT = "origin_costdept";

    /** Entries that tie a bill to other bills; a copy starts without them. */
    private static final String[] LINKED_ENTRIES = {"writeoffmoney", "writeoffapply", "writeoffwithholding"};

    private DataCopyUtils() {
    }

    /**
     * Remembers the header cost company and cost department as they are now.
     */
    public static void setOriginValue(IFormView view) {
        IDataModel model = view.getModel();
        // A bill type without the field, or a field with no value, removes the key. This way no
        // value from an earlier call survives.
        putOrRemove(view, ORIGIN_COSTCOMPANY, pkString(model, "costcompany"));
        putOrRemove(view, ORIGIN_COSTDEPT, pkString(model, "costdept"));
    }

    private static void putOrRemove(IFormView view, String key, String value) {
        if (value == null) {
            view.getPageCache().remove(key);
        } else {
            view.getPageCache().put(key, value);
        }
    }

    private static String pkString(IDataModel model, String key) {
        // Bill types without the field give null, so the same code serves every bill type.
        if (!model.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        Long pk = ErCommonUtils.getPk(model.getValue(key));
        // Kept as text in the page cache; for example, pk 12345 is stored as "12345".
        return pk == null ? null : String.valueOf(pk);
    }

    /**
     * Right after the copy: the write-off entries of the original point at its loans and
     * applications, which the copy has not written off, so they are dropped.
     */
    public static void afterCopyBill(IDataModel model, IFormView view) {
        for (String entry : LINKED_ENTRIES) {
            // Bill types without an entry are skipped, and an empty entry is not touched.
            if (model.getDataEntityType().getProperties().containsKey(entry)
                    && model.getEntryRowCount(entry) > 0) {
                model.deleteEntryData(entry);
            }
        }
    }

    /**
     * When the copy is shown: it is a new bill of today, so the business date is today.
     */
    public static void handleData(IDataModel model, IFormView view) {
        // Only bill types that have a business date are changed. The value carries the current
        // time of day as well.
        if (model.getDataEntityType().getProperties().containsKey("bizdate")) {
            model.setValue("bizdate", new Date());
        }
    }
}
