/*
 * Classifies a bill by its entity or form id string, by checking that string against fixed,
 * unmodifiable sets of ids. Each bill kind has one set, built once at class load, that holds its
 * entity id and the ids of its other pages. Each single-kind check trims the id and tests
 * membership in one set. The combined checks OR several single-kind checks, and getBillType uses
 * two of them to pick the expense-information field layout. None of the methods keeps any state
 * beyond the constant sets.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

/**
 * Tells the kind of a bill from its entity (or form) id. Each kind is its entity id together with
 * the form ids of its mobile, shared-service and grid pages.
 */
public class ErEntityTypeUtils {

    /**
     * Entity ids of the bills. Each one is also the first member of the matching id set below, so
     * the constant itself always passes its own check.
     */
    public static final String DAILY_REIMBURSE = "er_dailyreimbursebill";
    public static final String TRIP_REIMBURSE = "er_tripreimbursebill";
    public static final String PUBLIC_REIMBURSE = "er_publicreimbursebill";
    public static final String DAILY_LOAN = "er_dailyloanbill";
    public static final String DAILY_APPLY = "er_dailyapplybill";
    public static final String TRIP_REQ = "er_tripreqbill";
    public static final String REPAYMENT = "er_repaymentbill";
    public static final String PREPAY = "er_prepaybill";
    public static final String CONTRACT = "er_contractbill";
    public static final String APPLY_PROJECT = "er_applyprojectbill";
    public static final String APPLY_PAY = "er_applypaybill";
    public static final String WITHHOLDING = "er_withholdingbill";
    public static final String COST_ESTIMATE = "er_costestimatebill";
    public static final String DAILY_VEHICLE = "er_dailyvehiclebill";
    public static final String EXPENSE_RECORD = "er_expense_recordbill";
    public static final String TRIP_RECORD = "er_trip_recordbill";
    public static final String CHECKING_PAY = "er_checkingpaybill";
    public static final String ACCOUNT_CHANGE = "er_accountchangebill";
    public static final String STAKEHOLDER_CHANGE = "er_stakeholderchangebill";
    public static final String REIMCTL_APPLY = "er_reimctlapplybill";
    public static final String MEAL_APPLICATION = "er_mealapplication_bill";
    public static final String EXPENSE_SHARE = "er_expensesharebill";
    public static final String DAILY_REIMBURSE_SHARE = "er_dailyreimbursebill_share";
    public static final String PUBLIC_REIMBURSE_SHARE = "er_publicreimbursebill_share";

    /**
     * A string counts as this kind only on an exact, case-sensitive match after trimming. For
     * example, "er_tripreimbill_grid" makes isTripReimburseBill, and so isReimBill, return true,
     * while "ER_TRIPREIMBURSEBILL" matches nothing.
     */
    private static final Set<String> DAILY_REIMBURSE_IDS = ids(DAILY_REIMBURSE, "er_dailyreimbursebill_mob",
        "er_dailyreimbursebill_ssc", "er_dailyreimbursebil_ssc");
    private static final Set<String> TRIP_REIMBURSE_IDS = ids(TRIP_REIMBURSE, "er_tripreimbursebill_mob",
        "er_tripreimbursebill_ssc", "er_tripreimbill_grid", "er_tripreim_grid_mb");
    private static final Set<String> PUBLIC_REIMBURSE_IDS = ids(PUBLIC_REIMBURSE, "er_publicreimbursebill_mob",
        "er_publicreimbursebill_ssc", "er_publicreimburse_ssc");
    private static final Set<String> DAILY_LOAN_IDS = ids(DAILY_LOAN, "er_dailyloanbill_mob", "er_dailyloanbill_ssc");
    private static final Set<String> DAILY_APPLY_IDS = ids(DAILY_APPLY, "er_dailyapplybill_mob");
    private static final Set<String> TRIP_REQ_IDS = ids(TRIP_REQ, "er_tripreqbill_mob", "er_tripreqbill_ssc");
    private static final Set<String> REPAYMENT_IDS = ids(REPAYMENT, "er_repaymentbill_mob");
    private static final Set<String> PREPAY_IDS = ids(PREPAY, "er_prepaybill_mob");
    private static final Set<String> CONTRACT_IDS = ids(CONTRACT, "er_contractbill_mob");
    private static final Set<String> APPLY_PROJECT_IDS = ids(APPLY_PROJECT, "er_applyprojectbill_mob");
    /**
     * Single-member sets accept only the entity id itself. For example, "er_applypaybill_mob" is
     * in no set, so isApplyPayBill returns false for it.
     */
    private static final Set<String> APPLY_PAY_IDS = ids(APPLY_PAY);
    private static final Set<String> WITHHOLDING_IDS = ids(WITHHOLDING);
    private static final Set<String> COST_ESTIMATE_IDS = ids(COST_ESTIMATE);
    private static final Set<String> DAILY_VEHICLE_IDS = ids(DAILY_VEHICLE, "er_dailyvehiclebill_mob");
    private static final Set<String> EXPENSE_RECORD_IDS = ids(EXPENSE_RECORD, "er_expense_recordbill_mob");
    private static final Set<String> TRIP_RECORD_IDS = ids(TRIP_RECORD, "er_trip_recordbill_mob");
    private static final Set<String> CHECKING_PAY_IDS = ids(CHECKING_PAY);
    private static final Set<String> ACCOUNT_CHANGE_IDS = ids(ACCOUNT_CHANGE);
    private static final Set<String> STAKEHOLDER_CHANGE_IDS = ids(STAKEHOLDER_CHANGE);
    private static final Set<String> REIMCTL_APPLY_IDS = ids(REIMCTL_APPLY, "er_reimctlapplybill_mob");
    private static final Set<String> MEAL_APPLICATION_IDS = ids(MEAL_APPLICATION, "er_mealapplication_bill_mob");
    private static final Set<String> EXPENSE_SHARE_IDS = ids(EXPENSE_SHARE);
    /**
     * Share bills have their own sets. "er_dailyreimbursebill_share" is not in
     * DAILY_REIMBURSE_IDS, so isDailyReimburseBill and isReimBill return false for it, and only
     * isDailyReimburseBillShare returns true.
     */
    private static final Set<String> DAILY_REIMBURSE_SHARE_IDS = ids(DAILY_REIMBURSE_SHARE);
    private static final Set<String> PUBLIC_REIMBURSE_SHARE_IDS = ids(PUBLIC_REIMBURSE_SHARE);

    private ErEntityTypeUtils() {
    }

    /**
     * Copies the arguments into a HashSet, so order does not matter and a repeated id collapses to
     * one member. The set is then wrapped so that callers cannot change it.
     */
    private static Set<String> ids(String... ids) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ids)));
    }

    /**
     * A null id yields false instead of throwing. The trim lets an id with surrounding spaces
     * match, so " er_prepaybill " counts as a prepayment bill, but inner spaces and letter case
     * must match exactly.
     */
    private static boolean is(Set<String> ids, String entityId) {
        return entityId != null && ids.contains(entityId.trim());
    }

    public static boolean isDailyReimburseBill(String entityId) {
        return is(DAILY_REIMBURSE_IDS, entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return is(TRIP_REIMBURSE_IDS, entityId);
    }

    public static boolean isPublicReimburseBill(String entityId) {
        return is(PUBLIC_REIMBURSE_IDS, entityId);
    }

    /**
     * True for any id in either the daily or the public reimbursement set; trip reimbursement ids
     * give false here.
     */
    public static boolean isDailyOrPubReimBill(String entityId) {
        return isDailyReimburseBill(entityId) || isPublicReimburseBill(entityId);
    }

    /** A reimbursement: daily, trip or public. */
    public static boolean isReimBill(String entityId) {
        // Share-bill ids fall outside all three sets, so they are not reimbursements for this
        // check.
        return isDailyReimburseBill(entityId) || isTripReimburseBill(entityId) || isPublicReimburseBill(entityId);
    }

    public static boolean isDailyLoanBill(String entityId) {
        return is(DAILY_LOAN_IDS, entityId);
    }

    public static boolean isDailyApplyBill(String entityId) {
        return is(DAILY_APPLY_IDS, entityId);
    }

    public static boolean isTripReqBill(String entityId) {
        return is(TRIP_REQ_IDS, entityId);
    }

    public static boolean isRepaymentBill(String entityId) {
        return is(REPAYMENT_IDS, entityId);
    }

    public static boolean isPrePayBill(String entityId) {
        return is(PREPAY_IDS, entityId);
    }

    public static boolean isContractBill(String entityId) {
        return is(CONTRACT_IDS, entityId);
    }

    public static boolean isApplyProjectBill(String entityId) {
        return is(APPLY_PROJECT_IDS, entityId);
    }

    public static boolean isApplyPayBill(String entityId) {
        return is(APPLY_PAY_IDS, entityId);
    }

    public static boolean isWithholdingBill(String entityId) {
        return is(WITHHOLDING_IDS, entityId);
    }

    public static boolean isCostEstimateBill(String entityId) {
        return is(COST_ESTIMATE_IDS, entityId);
    }

    /**
     * Second spelling of the same check; it delegates, so both names always give the same answer
     * for the same id.
     */
    public static boolean isCostEstimatebill(String entityId) {
        return isCostEstimateBill(entityId);
    }

    public static boolean isDailyVehicleBill(String entityId) {
        return is(DAILY_VEHICLE_IDS, entityId);
    }

    public static boolean isExpenseRecordBill(String entityId) {
        return is(EXPENSE_RECORD_IDS, entityId);
    }

    public static boolean isTripRecordBill(String entityId) {
        return is(TRIP_RECORD_IDS, entityId);
    }

    public static boolean isCheckingpayBill(String entityId) {
        return is(CHECKING_PAY_IDS, entityId);
    }

    public static boolean isAccountChangeBill(String entityId) {
        return is(ACCOUNT_CHANGE_IDS, entityId);
    }

    public static boolean isStakeholderChangeBill(String entityId) {
        return is(STAKEHOLDER_CHANGE_IDS, entityId);
    }

    public static boolean isReimCtlApplyBill(String entityId) {
        return is(REIMCTL_APPLY_IDS, entityId);
    }

    public static boolean isMealApplicationBill(String entityId) {
        return is(MEAL_APPLICATION_IDS, entityId);
    }

    /**
     * Matches only the expense share entity id. The daily and public share ids have their own
     * checks and give false here.
     */
    public static boolean isShareBill(String entityId) {
        return is(EXPENSE_SHARE_IDS, entityId);
    }

    public static boolean isDailyReimburseBillShare(String entityId) {
        return is(DAILY_REIMBURSE_SHARE_IDS, entityId);
    }

    public static boolean isPublicReimburseBillShare(String entityId) {
        return is(PUBLIC_REIMBURSE_SHARE_IDS, entityId);
    }

    /**
     * The field layout of the expense information of a bill: trip reimbursements keep it on their
     * trip entries, checking-pay bills on their own entries, every other bill on its expense entry.
     */
    public static BillExpenseInfoFildKeyType getBillType(String entityId) {
        // The id sets are disjoint, so checking trip before checking-pay does not change any
        // result. Any id in neither set falls through to the daily layout, including null and
        // unknown ids. For example, "er_tripreimbursebill_mob" gives TripReimburse,
        // "er_checkingpaybill" gives CheckingPayBill, and "er_dailyloanbill" gives DailyReimburse.
        if (isTripReimburseBill(entityId)) {
            return BillExpenseInfoFildKeyType.TripReimburse;
        }
        if (isCheckingpayBill(entityId)) {
            return BillExpenseInfoFildKeyType.CheckingPayBill;
        }
        return BillExpenseInfoFildKeyType.DailyReimburse;
    }
}
