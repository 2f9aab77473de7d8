// Stand-in for the host platform: before the source rows are selected; a plug-in narrows them with filters.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {

    private final List<ListSelectedRow> selectedRows;
    private final List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterDesc;
    private String custFilterExpression;

    public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    /** Filters that the selected source rows must also pass; rows that fail them are not converted. */
    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    /** The message shown for the rows the plug-in's filters leave out. */
    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }
}
