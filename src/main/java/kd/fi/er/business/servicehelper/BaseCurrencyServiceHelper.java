package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The base (local) currency of an organisation: that of the accounting system it keeps its books
 * in (bd_accountingsys_base), or of the company it belongs to.
 */
public class BaseCurrencyServiceHelper {

    /**
     * The base currency of an organisation; null when it has none.
     */
    public static Long getBaseCurrencyId(Long orgId) {
        // 0 counts as no organisation, the same as null.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        Long currencyId = queryBaseCurrency(orgId);
        if (currencyId == null) {
            // An organisation without books of its own falls back once to its accounting
            // organisation, and not when that is the organisation itself.
            Long companyId = CoreBaseBillServiceHelper.getAccountOrgId(orgId);
            if (companyId != null && companyId != 0L && !companyId.equals(orgId)) {
                currencyId = queryBaseCurrency(companyId);
            }
        }
        return currencyId;
    }

    private static Long queryBaseCurrency(Long orgId) {
        DynamicObject acctSys = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrency",
            new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
        if (acctSys == null) {
            return null;
        }
        long currencyId = acctSys.getLong("basecurrency");
        // A stored 0 reads as no currency, so callers get null rather than 0.
        return currencyId == 0L ? null : currencyId;
    }

    /**
     * The base currency of a bill: that of its cost company, else that of its company. Either may
     * be given as an id or as the organisation.
     */
    public static Long getBaseCurrencyId(Object company, Object costCompany) {
        // The cost company, with its own fallback to its accounting organisation, is asked in full
        // before the bill's company is tried.
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        Long currencyId = getBaseCurrencyId(costCompanyId);
        if (currencyId == null) {
            currencyId = getBaseCurrencyId(ErCommonUtils.getPk(company));
        }
        return currencyId;
    }

    public static DynamicObject getBaseCurrencyObject(Long orgId) {
        return loadCurrency(getBaseCurrencyId(orgId));
    }

    public static DynamicObject getBaseCurrencyObject(Object company, Object costCompany) {
        return loadCurrency(getBaseCurrencyId(company, costCompany));
    }

    /**
     * Null when no currency was found; no load is attempted then.
     */
    private static DynamicObject loadCurrency(Long currencyId) {
        if (currencyId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
    }
}
