package kd.fi.er.formplugin.pool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the expense record pages (PC and mobile) of the expense pool.
 */
public class BaseExpesePoolBillPlugin extends AbstractBillPlugIn {

    private static final String TRIP_RECORD_FORM = "er_trip_recordbill";

    /**
     * Colours a control: background and text colour, e.g. "#5099f2" and "#FFFFFF".
     */
    protected void setControlColor(IFormView view, String key, String backColor, String foreColor) {
        Map<String, Object> styles = new HashMap<>();
        styles.put("bc", backColor);
        styles.put("fc", foreColor);
        view.updateControlMetadata(key, styles);
    }

    /**
     * On a trip record the trip card and each of its lines are shown only when they have
     * something to show.
     */
    protected void showTripInfo() {
        IDataModel model = this.getModel();
        if (model.getProperty("formid") == null || !StringUtils.equals((String) model.getValue("formid"), TRIP_RECORD_FORM)) {
            return;
        }
        IFormView view = this.getView();
        view.setVisible(anyFilled(model, "tripcityfield", "tripfrom", "tripto", "trippassenger", "startdate",
                "tripcheckindate", "tripdeparturedate", "triparea", "tripmulseatgrade"), "trip_info_card_flex");
        view.setVisible(anyFilled(model, "vehicle"), "vehicle");
        view.setVisible(anyFilled(model, "tripcityfield", "tripfrom", "tripto"), "fromto_labe");
        view.setVisible(anyFilled(model, "trippassenger", "startdate", "tripcheckindate", "tripdeparturedate"), "trip_datetime_labe");
        view.setVisible(anyFilled(model, "triparea", "tripmulseatgrade"), "tripmulseatgrade_labe");
    }

    /**
     * Whether one of the fields holds something: not null, not a blank string, not an empty
     * entry; a vehicle of "0" counts as none.
     */
    private static boolean anyFilled(IDataModel model, String... keys) {
        for (String key : keys) {
            if (model.getProperty(key) == null) {
                continue;
            }
            Object value = model.getValue(key);
            if (value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                if (!((DynamicObjectCollection) value).isEmpty()) {
                    return true;
                }
            } else if (value instanceof String) {
                String text = (String) value;
                if (!StringUtils.isBlank(text) && !("vehicle".equals(key) && "0".equals(text))) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }
}
