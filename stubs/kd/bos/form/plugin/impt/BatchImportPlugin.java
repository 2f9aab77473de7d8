// Stand-in for the host platform: the base of import plug-ins.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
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
     * Saves the rows as objects of the imported entity (each top-level value of a row's data goes to
     * the field of its name). The result is for the import engine, which this host does not run:
     * rows that fail are for the plug-ins to log.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ctx.getEntityId());
            JSONObject data = row.getData();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (!(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                    bill.set(e.getKey(), e.getValue());
                }
            }
            bills.add(bill);
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        return null;
    }
}
