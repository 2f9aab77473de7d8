// Stand-in for the host platform.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;

/** The view of a form on a mobile device. */
public class MobileFormView extends FormView implements IFormView, IMobileView {
    private Long currentCityId;

    public MobileFormView(FormShowParameter showParameter, AbstractFormDataModel model) {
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
