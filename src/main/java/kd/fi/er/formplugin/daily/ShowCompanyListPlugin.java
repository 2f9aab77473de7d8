package kd.fi.er.formplugin.daily;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the lists whose bills belong to a company: the company filter opens on the user's
 * current company and offers only enabled companies.
 */
public class ShowCompanyListPlugin extends AbstractListPlugin {

    private static final String COMPANY = "company";

    private ShowCompanyListHelper companyListHelper;

    private ShowCompanyListHelper getCompanyListHelper() {
        // Made once for each list plug-in instance, on first use.
        if (companyListHelper == null) {
            companyListHelper = new ShowCompanyListHelper(COMPANY, this);
        }
        return companyListHelper;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base list behaviour runs before the company default is set.
        super.filterContainerInit(args);
        getCompanyListHelper().filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The base handling runs first; the helper then adds its company filter.
        getCompanyListHelper().filterContainerBeforeF7Select(args);
    }
}
