/*
 * Backs the change entry of the account change bill. It reads the focused grid row's new payer
 * type, builds a list form for picking a bank account of that row's new payer, and writes a picked
 * AccountInfo back into a row. selectAccountByChangePayer always works on the grid's focused row,
 * while fillBankInfo writes into whatever row index it is given, so a caller pairing the two must
 * pass the row that was focused when the picker opened.
 */
package kd.fi.er.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.form.ShowFormHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.common.PayerTypeEnum;

/**
 * The rows of the account change bill (entry changeentry): the new payer of a row and its
 * account.
 */
public class AccountChangeUtil {

    /**
     * Key of the entry grid control whose focused row every lookup here uses.
     */
    private static final String ENTRY_CHANGE = "changeentry";

    /**
     * Results follow the grid's focus, not a row passed in, so a call made after the focus moves
     * reads a different row.
     */
    private static int getFocusRow(IFormView view) {
        EntryGrid entryGrid = view.getControl(ENTRY_CHANGE);
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * The new payer type of the focused row.
     */
    public static String getPayerType(IFormView view, IDataModel model) {
        return (String) model.getValue("changepayertype", getFocusRow(view));
    }

    /**
     * The list of the accounts of the focused row's new payer, or null when the row has no payer
     * to pick an account of.
     */
    public static ListShowParameter selectAccountByChangePayer(IFormView view, IDataModel model) {
        int focusRow = getFocusRow(view);
        // An empty or unknown payer type maps to no enum value, and no list is built.
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue((String) model.getValue("changepayertype", focusRow));
        if (payerTypeEnum == null) {
            return null;
        }
        // Each payer type reads its own field of the focused row; an empty field returns null so
        // no picker opens, and the supplier, customer and fund organisation keys are cast to Long.
        switch (payerTypeEnum) {
            case SUPPLIER: {
                DynamicObject payer = (DynamicObject) model.getValue("changesupplier", focusRow);
                return payer == null ? null : ListConstructorHelper.getSupplierBankInfoShowParameter((Long) payer.getPkValue());
            }
            case CUSTOMER: {
                DynamicObject payer = (DynamicObject) model.getValue("changecustomer", focusRow);
                return payer == null ? null : ListConstructorHelper.getCustomerBankInfoShowParameter((Long) payer.getPkValue());
            }
            case CASORG: {
                DynamicObject payer = (DynamicObject) model.getValue("changecasorg", focusRow);
                return payer == null ? null : ListConstructorHelper.getCasOrgBankInfoShowParameter((Long) payer.getPkValue());
            }
            // For a payee record the list shows every er_payeer record whose payer equals that of
            // the chosen record, so all accounts of that payer are offered.
            case PAYER: {
                DynamicObject payeer = (DynamicObject) model.getValue("changepayeer", focusRow);
                if (payeer == null || payeer.get("payer") == null) {
                    return null;
                }
                ListShowParameter lsp = ShowFormHelper.createShowListForm("er_payeer", false);
                lsp.getListFilterParameter().getQFilters()
                    .add(new QFilter("payer", "=", ((DynamicObject) payeer.get("payer")).getPkValue()));
                return lsp;
            }
            default:
                return null;
        }
    }

    /**
     * Writes the chosen account into the change row.
     */
    public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, int rowIndex) {
        // A null account, for example when nothing was picked, leaves the row unchanged.
        if (accountInfo == null) {
            return;
        }
        model.setValue("changepayeraccount", accountInfo.getAccount(), rowIndex);
        model.setValue("changepayeraccountname", accountInfo.getAccountName(), rowIndex);
        // Only account, account name and bank are written; the account's currency and default flag
        // are not carried into the row.
        model.setValue("changepayerbank", accountInfo.getBeBank(), rowIndex);
    }
}
