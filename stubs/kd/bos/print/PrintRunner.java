// Stand-in for the host platform: the print service: reads the bills, calls the print plug-ins, and records what was printed.
package kd.bos.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.host.Registry;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.WorkflowDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Prints bills of a form. The print plug-ins are the ones the registry names for the form's print
 * ("print FORMID classes..."): print service plug-ins ({@link AbstractPrintServicePlugin}: customPrintDataEntities on the read bills) or print
 * template plug-ins ({@link AbstractPrintPlugin}: afterLoadData on each data source). Each bill gets two
 * data sources: the bill itself (one row of its header fields, each entry's rows in a {@link CollectionField}) and its approval lines
 * ("workflow.approveline"), which the template plug-ins may fill. The printed jobs are recorded.
 */
public final class PrintRunner {

    /** The approval-line fields that a print template reads. */
    public static final List<String> APPROVE_LINE_FIELDS =
            Collections.unmodifiableList(Arrays.asList("activityName", "resultName", "message", "assignee", "time"));

    /** One printed bill: its data sources' rows by data source name. */
    public static final class PrintJob {
        private final String formId;
        private final Object pkId;
        private final Map<String, List<DataRowSet>> rows = new LinkedHashMap<>();

        PrintJob(String formId, Object pkId) {
            this.formId = formId;
            this.pkId = pkId;
        }

        public String getFormId() {
            return formId;
        }

        public Object getPkId() {
            return pkId;
        }

        public Map<String, List<DataRowSet>> getRows() {
            return rows;
        }

        @Override
        public String toString() {
            return "PrintJob[" + formId + " " + pkId + " " + rows + "]";
        }
    }

    private static final List<PrintJob> PRINTED = new ArrayList<>();

    private PrintRunner() {
    }

    public static List<PrintJob> print(String formId, List<Object> pkIds) {
        List<AbstractPrintServicePlugin> servicePlugins = new ArrayList<>();
        List<AbstractPrintPlugin> templatePlugins = new ArrayList<>();
        for (String className : Registry.plugins(Registry.PRINT, formId)) {
            Class<?> c;
            try {
                c = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot find plug-in " + className, e);
            }
            try {
                if (AbstractPrintServicePlugin.class.isAssignableFrom(c)) {
                    servicePlugins.add((AbstractPrintServicePlugin) c.newInstance());
                } else if (AbstractPrintPlugin.class.isAssignableFrom(c)) {
                    templatePlugins.add((AbstractPrintPlugin) c.newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create print plug-in " + className, e);
            }
        }

        DynamicObject[] loaded = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(formId));
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(loaded));
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(formId, pkIds, bills);
        for (AbstractPrintServicePlugin plugin : servicePlugins) {
            plugin.customPrintDataEntities(args);
        }

        List<PrintJob> jobs = new ArrayList<>();
        for (DynamicObject bill : args.getDataEntities()) {
            PrintJob job = new PrintJob(formId, bill.getPkValue());
            List<String> fields = new ArrayList<>();
            DataRowSet head = row(bill, fields);
            List<DataRowSet> headRows = new ArrayList<>();
            headRows.add(head);
            load(templatePlugins, new PrtDataSource(formId, fields), headRows);
            job.getRows().put(formId, headRows);

            List<DataRowSet> approveRows = new ArrayList<>();
            load(templatePlugins, new WorkflowDataSource("workflow.approveline", APPROVE_LINE_FIELDS, formId,
                    String.valueOf(bill.getPkValue())), approveRows);
            job.getRows().put("workflow.approveline", approveRows);
            jobs.add(job);
        }
        synchronized (PRINTED) {
            PRINTED.addAll(jobs);
        }
        return jobs;
    }

    /** Every bill printed so far. */
    public static List<PrintJob> getPrinted() {
        synchronized (PRINTED) {
            return new ArrayList<>(PRINTED);
        }
    }

    /** The print row of a bill or an entry row: its fields, and the rows of each entry its shape declares. */
    private static DataRowSet row(DynamicObject data, List<String> fields) {
        DataRowSet row = new DataRowSet();
        DynamicObjectType type = data.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            Object value = data.get(p.getName());
            if (value instanceof DynamicObjectCollection) {
                if (!(p instanceof EntryProp) || !(type instanceof EntityType) || !((EntityType) type).declares(p.getName())) {
                    continue;
                }
                List<DataRowSet> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(row(entryRow, new ArrayList<>()));
                }
                row.put(p.getName(), new CollectionField(rows));
            } else {
                row.put(p.getName(), new TextField(text(value)));
            }
            fields.add(p.getName());
        }
        return row;
    }

    private static void load(List<AbstractPrintPlugin> plugins, PrtDataSource dataSource, List<DataRowSet> rows) {
        AfterLoadDataEvent evt = new AfterLoadDataEvent(dataSource, rows);
        for (AbstractPrintPlugin plugin : plugins) {
            plugin.afterLoadData(evt);
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object name = ref.containsProperty("name") ? ref.get("name") : null;
            return name == null ? String.valueOf(ref.getPkValue()) : name.toString();
        }
        return value.toString();
    }
}
