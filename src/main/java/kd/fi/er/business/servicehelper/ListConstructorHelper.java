package kd.fi.er.business.servicehelper;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Lists of bank accounts to pick a payer's account from: the bank entries of a supplier or a
 * customer, the bank accounts of a fund organisation.
 */
public class ListConstructorHelper {

    public static ListShowParameter getSupplierBankInfoShowParameter(Long supplierId) {
        return getBankInfoShowParameter("bd_supplier", new QFilter("id", "=", supplierId));
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Long customerId) {
        return getBankInfoShowParameter("bd_customer", new QFilter("id", "=", customerId));
    }

    public static ListShowParameter getCasOrgBankInfoShowParameter(Long orgId) {
        // Fund organisation accounts are matched on their company field, while suppliers and
        // customers are matched on their own id.
        return getBankInfoShowParameter("am_accountbank", new QFilter("company", "=", orgId));
    }

    private static ListShowParameter getBankInfoShowParameter(String entityId, QFilter filter) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityId, false);
        // The filter is added to the list's filters already in place, so it narrows the list
        // rather than replacing them.
        lsp.getListFilterParameter().getQFilters().add(filter);
        return lsp;
    }
}
