package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Limits the project F7 of a bill to the enabled projects the applier may use: the projects
 * that the applier's company controls as base data.
 */
public class BeforeProjectF7SelectListener implements BeforeF7SelectListener {

    // the applier whose company decides which projects are offered
    private final Long applierId;
    private final Long companyId;

    public BeforeProjectF7SelectListener(Long applierId, Long companyId) {
        this.applierId = applierId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        QFilter filter = new QFilter("enable", "=", "1");
        // Null is checked first, since comparing with 0L unboxes. Null or 0 leaves only the
        // enabled filter.
        if (companyId != null && companyId != 0L) {
            QFilter companyFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", companyId);
            // With no base-data filter for the company, all enabled projects are offered.
            if (companyFilter != null) {
                filter.and(companyFilter);
            }
        }
        event.getCustomQFilters().add(filter);
    }
}
