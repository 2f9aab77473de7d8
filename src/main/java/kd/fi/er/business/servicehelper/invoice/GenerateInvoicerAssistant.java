package kd.fi.er.business.servicehelper.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The invoice settings of trip suppliers: for each operation type, what the supplier invoices
 * and at which tax rate.
 */
public class GenerateInvoicerAssistant {

    /**
     * The rows of a supplier's invoice setting (entry entryentity), each as its field values, with
     * the supplier.
     */
    public static List<Map<String, String>> getInvoiceSetting(DynamicObject invoiceSetting, String server) {
        List<Map<String, String>> rows = new ArrayList<>();
        // A missing setting, or one without the entryentity entry, gives an empty list.
        if (invoiceSetting == null || !invoiceSetting.getDataEntityType().getProperties().containsKey("entryentity")) {
            return rows;
        }
        for (DynamicObject row : invoiceSetting.getDynamicObjectCollection("entryentity")) {
            Map<String, String> values = new HashMap<>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                Object value = row.get(property.getName());
                if (value instanceof DynamicObject) {
                    // A referenced object is kept as its pk, so every value fits in a string.
                    value = ((DynamicObject) value).getPkValue();
                }
                values.put(property.getName(), value == null ? null : value.toString());
            }
            // This is put after the row's own fields, so it replaces any field that is itself
            // named server.
            values.put("server", server);
            rows.add(values);
        }
        return rows;
    }
}
