package kd.fi.er.formplugin.daily;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The organisation filter of a list for one field (a company or a department bearing the cost):
 * the common filter opens on the user's current organisation when it is offered, and the F7 of
 * the filter offers only enabled organisations of the right kind.
 */
public class ShowCompanyListHelper {

    private final String fieldKey;
    // the list the filter belongs to
    private final AbstractListPlugin plugin;

    public ShowCompanyListHelper(String fieldKey, AbstractListPlugin plugin) {
        this.fieldKey = fieldKey;
        this.plugin = plugin;
    }

    private boolean isOwnField(String fieldName) {
        // This matches the field and its sub-properties such as "company.name", but not a longer
        // key such as "companyx".
        return fieldName != null && (fieldName.equals(fieldKey) || fieldName.startsWith(fieldKey + "."));
    }

    /** Company fields (as against department fields) offer legal and accounting organisations. */
    private boolean isCompanyField() {
        // Any key containing "company" counts, so "costcompany" also gets the organisation-pattern
        // filter.
        return fieldKey.contains("company") || "settlemain".equals(fieldKey);
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> columns = args.getCommonFilterColumns();
        for (FilterColumn column : columns) {
            if (!isOwnField(column.getFieldName()) || !(column instanceof CommonFilterColumn)) {
                continue;
            }
            List<ComboItem> comboItems = ((CommonFilterColumn) column).getComboItems();
            // A column without items gets no default.
            if (comboItems == null || comboItems.isEmpty()) {
                continue;
            }
            List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
            // Compared as text, since combo item values are strings.
            String orgId = String.valueOf(RequestContext.get().getOrgId());
            // The user's current organisation is the default when it is offered; otherwise the
            // first item is.
            column.setDefaultValue(values.contains(orgId) ? orgId : comboItems.get(0).getValue());
        }
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if (!isOwnField(args.getFieldName())) {
            return;
        }
        QFilter filter = new QFilter("enable", "=", "1");
        if (isCompanyField()) {
            filter.and(new QFilter("orgpattern", "in", new Object[]{1, 2, 5}));
        }
        // This is added to the event's filters, so it narrows whatever filters are already there.
        args.getQfilters().add(filter);
    }
}
