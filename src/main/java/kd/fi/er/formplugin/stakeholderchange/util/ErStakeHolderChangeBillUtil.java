package kd.fi.er.formplugin.stakeholderchange.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the stakeholder change bill, which hands the bills of one applier (and their
 * project owners) over to other people.
 */
public class ErStakeHolderChangeBillUtil {

    private static final String PROJECT_OWNER = "projectower";
    private static final String ENTRY = "changeentryentity";

    private ErStakeHolderChangeBillUtil() {
    }

    /**
     * The project owners of the bills, by bill id, for bills given per entity id. A bill without
     * owners maps to an empty collection.
     */
    public static Map<Long, DynamicObjectCollection> dealProjectOwner(Map<String, List<Long>> billIdsByEntity) {
        Map<Long, DynamicObjectCollection> owners = new HashMap<>();
        for (Map.Entry<String, List<Long>> entry : billIdsByEntity.entrySet()) {
            List<Long> billIds = entry.getValue();
            // Entities without ids are skipped, so no load runs with an empty in-filter.
            if (billIds == null || billIds.isEmpty()) {
                continue;
            }
            // Loads only the id and the owner field, all the map needs.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entry.getKey(), "id," + PROJECT_OWNER,
                    new QFilter[]{new QFilter("id", "in", billIds)});
            for (DynamicObject bill : bills) {
                // Ids the load does not find get no key in the map.
                owners.put(Long.valueOf(bill.getPkValue().toString()), bill.getDynamicObjectCollection(PROJECT_OWNER));
            }
        }
        return owners;
    }

    /**
     * The names of the users in a multi-user field, comma separated.
     */
    public static String dealUserName(DynamicObjectCollection users) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : users) {
            // A multi-user row wraps the user under fbasedataid; a row without that property is
            // taken as the user itself.
            DynamicObject user = row.getDataEntityType().getProperties().containsKey("fbasedataid")
                    ? row.getDynamicObject("fbasedataid") : row;
            // Rows without a user or a name are left out, so no empty names sit between commas; an
            // empty collection gives "".
            if (user != null && user.getString("name") != null) {
                names.add(user.getString("name"));
            }
        }
        return String.join(",", names);
    }

    /**
     * Shows a value on the label: a base data shows its name, a text as it is, anything else
     * clears the label. A missing label is skipped.
     */
    public static void refreshBaseInfoLabel(Object propValue, Label label) {
        if (label == null) {
            return;
        }
        String text = null;
        if (propValue instanceof DynamicObject) {
            // Shows the name in the current locale.
            text = ((DynamicObject) propValue).getLocaleString("name").getLocaleValue();
        } else if (propValue instanceof String) {
            text = (String) propValue;
        }
        label.setText(text);
    }

    /**
     * Fills change row rowIndex from a bill of entity entityId (id, billno, bizdate, description,
     * applier): which bill it is and who applied for it.
     */
    public static void setDataByIndex(IDataModel model, int rowIndex, DynamicObject bill, String entityId) {
        // Bill type and number are always written; the other fields only where the form has them
        // on the change entry.
        model.setValue("oribilltype", entityId, rowIndex);
        model.setValue("oribillno", bill.getString("billno"), rowIndex);
        setIfPresent(model, "oribillid", bill.get("id"), rowIndex);
        setIfPresent(model, "applierbefore", bill.get("applier"), rowIndex);
        setIfPresent(model, "oribizdate", bill.get("bizdate"), rowIndex);
        setIfPresent(model, "oridescription", bill.get("description"), rowIndex);
    }

    private static void setIfPresent(IDataModel model, String key, Object value, int rowIndex) {
        // Checked against the change entry so that a same-named field elsewhere on the form is
        // never written with this entry's row index.
        if (model.getProperty(key) != null && ENTRY.equals(model.getProperty(key).getParent().getName())) {
            model.setValue(key, value, rowIndex);
        }
    }
}
