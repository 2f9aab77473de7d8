/*
 * Turns the expense rows on the form's model into totals per person, then rebuilds the account
 * entry from them. amountsByPerson reads the travellers under each trip for trip bills, or the
 * reimburser of each expense row otherwise, and falls back to the applier. generateAccountEntry
 * clears the entry, adds one row for each person with a default account, refreshes the view and
 * reports how many people were skipped. The old receive rows are always discarded, even when every
 * person ends up skipped.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Builds the receive rows of a bill that reimburses several people: one row for each person,
 * paid to his default account, with what the bill's expense rows owe him.
 */
public class MultiAccountEntryHandler {

    private static final String ENTRY_ACCOUNT = "accountentry";

    /** true: the trip bill, whose expense rows sit under its trips and owe their travellers */
    private final boolean tripBill;

    public MultiAccountEntryHandler(boolean tripBill) {
        this.tripBill = tripBill;
    }

    /**
     * Any value that is not a BigDecimal, null included, counts as zero, so an empty amount field
     * adds nothing.
     */
    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    /** what the expense rows owe each person */
    private Map<Long, BigDecimal> amountsByPerson(IDataModel model) {
        // LinkedHashMap keeps people in the order they are first met, and that becomes the order
        // of the receive rows.
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        if (tripBill) {
            for (DynamicObject trip : model.getEntryEntity("tripentry")) {
                for (DynamicObject expense : trip.getDynamicObjectCollection("entryentity")) {
                    DynamicObjectCollection travelers = expense.getDynamicObjectCollection("trip2travelers");
                    BigDecimal amount = decimal(expense.get("entryamount"));
                    // A trip expense with no travellers is owed to the applier in full.
                    if (travelers == null || travelers.isEmpty()) {
                        amounts.merge(applierId, amount, BigDecimal::add);
                        continue;
                    }
                    // Each traveller except the last gets the amount divided evenly, rounded half
                    // up to two places. The last gets what remains, so the shares add up exactly.
                    // For 100.00 over 3 travellers, the share is 33.33 and the rest is 100.00 −
                    // 66.66 = 33.34.
                    BigDecimal share = amount.divide(BigDecimal.valueOf(travelers.size()), 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal rest = amount.subtract(share.multiply(BigDecimal.valueOf(travelers.size() - 1L)));
                    int left = travelers.size();
                    for (DynamicObject traveler : travelers) {
                        // left counts down before the test, so only the final traveller in the
                        // collection receives rest. A traveller listed twice has both shares
                        // merged.
                        amounts.merge(ErCommonUtils.getPk(traveler.get("fbasedataid")), --left == 0 ? rest : share,
                            BigDecimal::add);
                    }
                }
            }
        } else {
            for (DynamicObject expense : model.getEntryEntity("expenseentryentity")) {
                // Rows without a reimburser are owed to the applier, and expeapprovecurramount is
                // the amount summed.
                Long reimburserId = ErCommonUtils.getPk(expense.get("reimburser"));
                amounts.merge(reimburserId == null ? applierId : reimburserId, decimal(expense.get("expeapprovecurramount")),
                    BigDecimal::add);
            }
        }
        // Drops the total whose person key came out null, such as when both the reimburser and the
        // applier are empty, so no receive row is made without a person.
        amounts.remove(null);
        return amounts;
    }

    /**
     * The receive rows, built again: people without a default account are left out and told.
     */
    public void generateAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        Map<Long, BigDecimal> amounts = amountsByPerson(model);
        // Existing receive rows are cleared before the new ones are built.
        model.deleteEntryData(ENTRY_ACCOUNT);
        int missing = 0;
        for (Map.Entry<Long, BigDecimal> person : amounts.entrySet()) {
            // The account is looked up one person at a time. A null result skips that person and
            // adds to the count shown afterwards, so the entry may total less than the expense
            // rows.
            DynamicObject account = PayeeServiceHelper.getDefaultAccount(person.getKey());
            if (account == null) {
                missing++;
                continue;
            }
            int rowIndex = model.createNewEntryRow(ENTRY_ACCOUNT);
            CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, account);
            // The original and the receive amount get the same value, with no exchange rate
            // applied here.
            model.setValue("orireceiveamount", person.getValue(), rowIndex);
            model.setValue("receiveamount", person.getValue(), rowIndex);
        }
        // The entry is refreshed once, after all rows are written.
        view.updateView(ENTRY_ACCOUNT);
        if (missing > 0) {
            // The tip gives the number of people left out for lack of a default receiving account.
            view.showTipNotification(String.format("%s位报销人没有默认收款信息，未生成收款行。", missing));
        }
    }
}
