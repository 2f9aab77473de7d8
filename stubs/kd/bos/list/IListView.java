// Stand-in for the host platform.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** The view of a list: its rows and selection. */
public interface IListView extends IFormView {
    String getBillFormId();

    String getEntityTypeId();

    IListModel getListModel();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    void refresh();

    void clearSelection();
}
