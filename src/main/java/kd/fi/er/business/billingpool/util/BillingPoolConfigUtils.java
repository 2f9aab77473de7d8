/*
 * Reads the billing pool settings whose company entry lists the given company and that are
 * enabled, and copies each query row's import, manual add, same trading unit, same cost company,
 * control type, period, cross-year and month limit values into its own BillingPoolConfigModel,
 * returning them with the highest id first.
 */
package kd.fi.er.business.billingpool.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * The billing pool settings of companies (er_billingpoolconfig, entry companyentry.company).
 */
public class BillingPoolConfigUtils {

    /** the enabled settings that apply to a company, latest first */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long companyId) {
        List<BillingPoolConfigModel> configs = new ArrayList<>();
        // A null company returns an empty list without running a query, so callers can always
        // iterate the result.
        if (companyId == null) {
            return configs;
        }
        // The sort on id descending puts the setting with the highest id at index 0, so a caller
        // that reads only the first entry gets that one.
        for (DynamicObject row : QueryServiceHelper.query("er_billingpoolconfig",
            "id,canimport,canmanualadd,equalwl,equalcostcompany,ctltype,period,crossyear,uptomonth",
            new QFilter[]{new QFilter("companyentry.company", "=", companyId), new QFilter("enable", "=", Boolean.TRUE)},
            "id desc")) {
            // Each row gets a fresh model, so changing one returned config never affects another.
            BillingPoolConfigModel config = new BillingPoolConfigModel();
            config.setCanImport(row.getBoolean("canimport"));
            config.setCanManualAdd(row.getBoolean("canmanualadd"));
            config.setEqualWl(row.getBoolean("equalwl"));
            config.setEqualCostCompany(row.getBoolean("equalcostcompany"));
            config.setCtlType(row.getString("ctltype"));
            config.setPeriod(row.getInt("period"));
            config.setCrossYear(row.getBoolean("crossyear"));
            config.setUpToMonth(row.getInt("uptomonth"));
            configs.add(config);
        }
        return configs;
    }
}
