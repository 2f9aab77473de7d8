// Stand-in for the host platform.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

/** Show parameter of a list: the bill form it lists, its filters and how it selects. */
public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean showApproved = true;
    private boolean showUsed = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private int f7Style;
    private Object pkId;
    private String formName;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(ListFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getFormName() {
        return formName != null ? formName : getCaption();
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] pkIds) {
        this.selectedRows = new ListSelectedRowCollection();
        for (Object pk : pkIds) {
            selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    /** This list's show parameter, as callers that hold a list parameter read it. */
    public FormShowParameter getFormShowParameter() {
        return this;
    }

    @Override
    protected void describe(StringBuilder s) {
        s.append(", billFormId=").append(billFormId).append(", multiSelect=").append(isMultiSelect());
        if (lookUp) {
            s.append(", lookUp");
        }
        if (!getListFilterParameter().getAllFilters().isEmpty()) {
            s.append(", filters=").append(getListFilterParameter());
        }
        if (!treeFilterParameter.getAllFilters().isEmpty()) {
            s.append(", treeFilters=").append(treeFilterParameter);
        }
        if (!linkQueryPkIds.isEmpty()) {
            s.append(", linkQuery=").append(linkQueryPkIds);
        }
    }
}
