package kd.bos.ext.fi.er.botp.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * Base of the conversions that pay a public reimbursement: whether a bill goes to payment
 * directly or through a payable depends on its company's parameter "generate payables from
 * public reimbursements". Bills of companies for which the conversion's path is closed
 * (getPayable answers true) are left out of the push, with getFilterDesc() as the reason.
 */
public abstract class AbstractPubReimburseConvertPlugin extends AbstractConvertPlugIn {

    /** Company parameter: public reimbursements are paid through payables. */
    protected static final String ISPUBLICREIM_TO_PAYABLE = "ispublicreimtopayable";

    /**
     * Whether the bills of the company (key: company id, value: the bills' ids) are refused this
     * conversion. Paying directly is refused to companies that pay public reimbursements through
     * payables.
     */
    protected boolean getPayable(Map.Entry<Long, List<Object>> entry) {
        // Only the company key is read; the bill ids are passed along so an override can decide by
        // bill.
        return getBoolParamResult(entry.getKey(), ISPUBLICREIM_TO_PAYABLE);
    }

    /**
     * Why the bills left out may not take this conversion.
     */
    protected abstract String getFilterDesc();

    /**
     * A yes/no parameter of the company.
     */
    protected boolean getBoolParamResult(Long companyId, String paramKey) {
        return SystemParamterUtil.getBoolParamResult(companyId, paramKey);
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // The base handling runs before the bills are filtered.
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // With no selected rows, neither a filter nor a description is added.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // Each bill id appears once, so a bill on several selected rows is loaded once.
        List<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
        // Only id and company are loaded, since the company is all the grouping needs.
        DynamicObject[] bills = BusinessDataServiceHelper.load(this.getSrcMainType().getName(), "id,company",
                new QFilter[]{new QFilter("id", "in", billIds)});
        // Companies keep the order of their first bill.
        Map<Long, List<Object>> billsByCompany = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            Long companyId = ErCommonUtils.getPk(bill.get("company"));
            billsByCompany.computeIfAbsent(companyId, key -> new ArrayList<>()).add(bill.getPkValue());
        }
        List<Object> refused = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> entry : billsByCompany.entrySet()) {
            // Bills without a company are refused without reading any parameter, so getPayable
            // never sees a null key.
            if (entry.getKey() == null || getPayable(entry)) {
                refused.addAll(entry.getValue());
            }
        }
        // The description is set only when some bill is left out.
        if (!refused.isEmpty()) {
            e.setCustFilterDesc(getFilterDesc());
            e.getCustQFilters().add(new QFilter("id", "not in", refused));
        }
    }
}
