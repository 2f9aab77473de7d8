package kd.fi.er.business.trip.supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One call to a travel supplier: it gets its parameters, sends the request and keeps what the
 * answer brings.
 */
public abstract class AbstractTripInvoke {

    /**
     * Never null, because setParams swaps a null for an empty map. Subclasses may copy it without
     * a check.
     */
    protected Map<String, Object> params = new HashMap<>();

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<String, Object>() : params;
    }

    /**
     * Subclasses read params here. It is an empty map until setParams is called.
     */
    public abstract Object execute();

    /**
     * Stores the rows of an answer in an entity: a row whose number is there already is updated,
     * any other row is added. The fields map gives, for each entity field, the answer's key.
     */
    protected static int saveRows(String entityName, String server, JSONArray rows, String numberKey,
            Map<String, String> fields) {
        // Nothing is saved and 0 is returned.
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        List<DynamicObject> toSave = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String number = row.getString(numberKey);
            // A row without a number cannot be matched to a stored row, so it is dropped and not
            // counted.
            if (number == null) {
                continue;
            }
            // There is one load per row. A match needs both the number and the server, so two
            // suppliers may use the same number without clashing.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(entityName,
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("server", "=", server)});
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject(entityName);
                data.set("number", number);
                data.set("server", server);
            }
            // A key the row lacks gives null, which clears the stored value of that field.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                data.set(field.getKey(), row.get(field.getValue()));
            }
            toSave.add(data);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[toSave.size()]));
        // Counts the rows saved, new and updated alike.
        return toSave.size();
    }
}
