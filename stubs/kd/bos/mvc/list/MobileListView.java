// Stand-in for the host platform.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IMobileView;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListShowParameter;

/** The view of a list on a mobile device. */
public class MobileListView extends ListView implements IMobileListView, IMobileView {
    private Long currentCityId;

    public MobileListView(ListShowParameter showParameter, AbstractFormDataModel model) {
        super(showParameter, model);
    }

    @Override
    public Long getCurrentCityId() {
        return currentCityId;
    }

    @Override
    public void setCurrentCityId(Long cityId) {
        this.currentCityId = cityId;
    }
}
