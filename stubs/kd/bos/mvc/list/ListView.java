// Stand-in for the host platform.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

/** The view of a bill list. */
public class ListView extends AbstractListView implements IListView {
    public ListView(ListShowParameter showParameter, AbstractFormDataModel model) {
        super(showParameter, model);
    }
}
