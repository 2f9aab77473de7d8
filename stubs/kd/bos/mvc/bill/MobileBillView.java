// Stand-in for the host platform.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.form.IMobileView;

/** The view of a bill on a mobile device. */
public class MobileBillView extends BillView implements IBillView, IMobileView {
    private Long currentCityId;

    public MobileBillView(BillShowParameter showParameter, BillModel model) {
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
