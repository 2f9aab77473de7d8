// Stand-in for the host platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** A form plug-in of a list: also hears the list's filters, rows, hyperlinks and bill opening. */
public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener, SetFilterListener {
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    @Override
    public void listRowClick(ListRowClickEvent e) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }

    public void filterColumnSetFilter(SetFilterEvent e) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    /** A mobile list was pulled down and read its rows again. */
    public void afterMobileListPushDownRefresh(java.util.EventObject e) {
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }
}
