// Stand-in for the host platform: the base of import plug-ins.
package kd.bos.form.plugin.impt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Imports bills read from a file into an entity: a plug-in may filter or change the rows before
 * they are saved.
 */
public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public ImportContext getContext() {
        return ctx;
    }

    /** The fields an import may match existing objects by; a plug-in adds its own. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        Object keyFields = ctx == null ? null : ctx.getOption().get("KeyFields");
        if (keyFields != null) {
            for (String f : keyFields.toString().split(",")) {
                if (!f.trim().isEmpty()) {
                    ComboItem item = new ComboItem();
                    item.setValue(f.trim());
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * The host's import of bills read from a file into a form's entity: the import plug-ins the
     * registry names on the form (else this base) save the rows in turn, logging what they refuse.
     */
    public static ImportLogger importRows(String entityId, List<String> pluginClasses, Map<String, Object> option,
            List<ImportBillData> rows) {
        ImportContext ctx = new ImportContext(entityId);
        ctx.getOption().putAll(option);
        ImportLogger logger = new ImportLogger();
        List<BatchImportPlugin> plugins = new ArrayList<>();
        for (String className : pluginClasses) {
            try {
                plugins.add((BatchImportPlugin) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create import plug-in " + className, e);
            }
        }
        if (plugins.isEmpty()) {
            plugins.add(new BatchImportPlugin());
        }
        for (BatchImportPlugin plugin : plugins) {
            plugin.setContext(ctx);
            plugin.save(rows, logger);
        }
        return logger;
    }

    /**
     * Saves the rows as objects of the imported entity: each value of a row's data goes to the field
     * of its name; an entry's rows to the entry, a base-data field's reference ({"number": ...}, or
     * numbers joined by commas for a multi-select field) to the records of that number, a date's text
     * (yyyy-MM-dd) as the date. The result is for the import engine, which this host does not run:
     * rows that fail are for the plug-ins to log.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ctx.getEntityId());
            fill(bill, row.getData());
            bills.add(bill);
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        return null;
    }

    private static void fill(DynamicObject obj, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            DynamicProperty prop = obj.getDynamicObjectType().getProperty(e.getKey());
            if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection refs = obj.getDynamicObjectCollection(e.getKey());
                for (String number : numberOf(value).split(",")) {
                    DynamicObject ref = byNumber(((MulBasedataProp) prop).getBaseEntityId(), number.trim());
                    if (ref != null) {
                        DynamicObject item = refs.addNew();
                        item.set(MulBasedataProp.BASEDATA_ID, ref);
                        item.set(MulBasedataProp.BASEDATA_ID_ID, ref.getPkValue());
                    }
                }
            } else if (prop instanceof DynamicCollectionProperty && value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<?>) value) {
                    if (row instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rowData = (Map<String, Object>) row;
                        fill(rows.addNew(), rowData);
                    }
                }
            } else if (prop instanceof BasedataProp) {
                obj.set(e.getKey(), byNumber(((BasedataProp) prop).getBaseEntityId(), numberOf(value)));
            } else if (value instanceof String && prop != null && prop.getPropertyType() == Date.class) {
                try {
                    obj.set(e.getKey(), new SimpleDateFormat("yyyy-MM-dd").parse((String) value));
                } catch (ParseException ex) {
                    throw new IllegalArgumentException(e.getKey() + " is no date: " + value, ex);
                }
            } else if (!(value instanceof Map) && !(value instanceof List)) {
                obj.set(e.getKey(), value);
            }
        }
    }

    private static String numberOf(Object value) {
        Object number = value instanceof Map ? ((Map<?, ?>) value).get("number") : value;
        return number == null ? "" : number.toString();
    }

    private static DynamicObject byNumber(String entity, String number) {
        return number.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)});
    }
}
