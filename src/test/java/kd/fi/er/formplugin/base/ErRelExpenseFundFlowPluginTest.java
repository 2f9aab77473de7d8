/*
 * Checks the filters that the fund-flow relation form puts on the list behind its expenseitem
 * field. openF7 opens a new form, sets its creating org when it is given one, and returns the
 * QFilters of that list. The first test runs those filters against items saved on the spot; the
 * second checks that with no org there are no filters.
 */
package kd.fi.er.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Start;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ErRelExpenseFundFlowPluginTest {

    /**
     * Values come in name/value pairs, so values[i] is a field name and values[i + 1] its value.
     * The object is saved before it is returned, so callers can use its primary key and pass it as
     * a reference.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static List<QFilter> openF7(Object createOrg) {
        FormView view = Start.open("er_rel_expense_fundflow", null);
        if (createOrg != null) {
            view.getModel().setValue("createorg", createOrg);
        }
        ListShowParameter show = ((BasedataEdit) view.getControl("expenseitem")).openF7(-1);
        assertNotNull(show);
        return show.getListFilterParameter().getQFilters();
    }

    @Test
    public void expenseItemListKeepsEnabledItemsOfTheCreatingOrg() {
        DynamicObject org = save("bos_org", "number", "ORG-FF", "name", "Fund flow org");
        DynamicObject other = save("bos_org", "number", "ORG-FF2", "name", "Other org");
        DynamicObject mine = save("er_expenseitemedit", "number", "FF-1", "enable", Boolean.TRUE, "createorg", org);
        save("er_expenseitemedit", "number", "FF-2", "enable", Boolean.FALSE, "createorg", org);
        save("er_expenseitemedit", "number", "FF-3", "enable", Boolean.TRUE, "createorg", other);

        // Copied into a new list, because the test appends its own filter to it below.
        List<QFilter> filters = new ArrayList<>(openF7(org));
        // The form adds exactly two filters. Between them, the query below shows that they drop
        // FF-2, which is disabled, and FF-3, which belongs to the other org.
        assertEquals(2, filters.size());
        // The number filter limits the query to the three items saved here, so items saved by
        // other tests cannot change the count.
        filters.add(new QFilter("number", "like", "FF-%"));
        DynamicObjectCollection items = QueryServiceHelper.query("er_expenseitemedit", "id, number",
                filters.toArray(new QFilter[0]));
        assertEquals(1, items.size());
        assertEquals(mine.getPkValue(), items.get(0).get("id"));
    }

    @Test
    public void withoutCreatingOrgTheListIsLeftUnfiltered() {
        assertTrue(openF7(null).isEmpty());
    }
}
