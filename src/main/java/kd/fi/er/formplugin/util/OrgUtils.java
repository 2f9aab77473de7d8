package kd.fi.er.formplugin.util;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * Organisation helpers of the form plug-ins.
 */
public class OrgUtils {

    private OrgUtils() {
    }

    /**
     * The organisation F7 of the field offers only organisations that are neither sealed nor
     * disabled. A missing control is ignored.
     */
    public static void excludeFreezeOrg(BasedataEdit orgEdit) {
        if (orgEdit == null) {
            return;
        }
        orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // The filter is built anew each time the F7 opens and is added to the custom
                // filters, so it narrows any other filters the field already has.
                QFilter filter = new QFilter("isfreeze", "=", Boolean.FALSE);
                filter.and(new QFilter("enable", "=", "1"));
                evt.getCustomQFilters().add(filter);
            }
        });
    }
}
