package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

/**
 * The expense parameters of a company, each read by its parameter name (see
 * {@link ErCommonUtils#getEMParameter(Long, String)}).
 */
public class SystemParamterUtil {

    private SystemParamterUtil() {
    }

    /**
     * Every parameter is read by name for the company; the helpers below only convert the value.
     */
    private static Object get(Long companyId, String name) {
        return ErCommonUtils.getEMParameter(companyId, name);
    }

    /**
     * A null or blank value gives the default; any other value is returned trimmed. The currency
     * getters pass a null default, so they return null when unset.
     */
    private static String getString(Long companyId, String name, String defaultValue) {
        Object value = get(companyId, name);
        if (value == null || StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }
        return value.toString().trim();
    }

    private static boolean getBoolean(Long companyId, String name) {
        return ErCommonUtils.toBoolean(get(companyId, name));
    }

    private static int getInt(Long companyId, String name, int defaultValue) {
        return ErCommonUtils.toInt(get(companyId, name), defaultValue);
    }

    /**
     * A comma-separated list: "a, ,b" gives [a, b]. Blank items are dropped and the rest trimmed.
     * When unset, the result is an empty list, never null.
     */
    private static List<String> getList(Long companyId, String name) {
        String value = getString(companyId, name, "");
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>(0);
        }
        List<String> list = new ArrayList<>();
        for (String item : StringUtils.split(value, ',')) {
            if (StringUtils.isNotBlank(item)) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /** A yes/no parameter by its name. */
    public static boolean getBoolParamResult(Long companyId, String name) {
        return getBoolean(companyId, name);
    }

    /** A numeric parameter by its name, 0 when it is not set. */
    public static int getcheckparamDefaute(Long companyId, String name) {
        return getInt(companyId, name, 0);
    }

    /** A numeric (check box) parameter by its name, 0 when it is not set. */
    public static int getloancheckparam(Long companyId, String name) {
        return getInt(companyId, name, 0);
    }

    /** Who may change the cost company: "0" nobody, "1" within the entrusted range, "2" anybody. */
    public static String enableCostCompanyEdit(Long companyId) {
        return getString(companyId, "enablecostcompanyedit", "0");
    }

    public static String getDefaultProjectOwer(Long companyId) {
        return getString(companyId, "defaultprojectower", "");
    }

    /** The bills (entity ids) that the department quota applies to. */
    public static List<String> getDeptCltBillList(Long companyId) {
        return getList(companyId, "deptquotaapplicablebill");
    }

    /** The bills (entity ids) that the personal quota applies to. */
    public static List<String> getEmpCltBillList(Long companyId) {
        return getList(companyId, "empquotaapplicablebill");
    }

    /**
     * Null when unset, not an empty string.
     */
    public static String getDeptCtlCurrency(Long companyId) {
        return getString(companyId, "deptctlcurrency", null);
    }

    public static String getPersonCtlCurrency(Long companyId) {
        return getString(companyId, "personctlcurrency", null);
    }

    /** The currency (id) of invoice entries. */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        // The currency's id as getPk gives it from the stored value.
        return ErCommonUtils.getPk(get(companyId, "invoiceentrycurrency"));
    }

    public static boolean getIsCurrencyShowinTripentry(Long companyId) {
        return getBoolean(companyId, "iscurrencyshowintripentry");
    }

    public static boolean getIsMulTravelers(Long companyId) {
        return getBoolean(companyId, "ismultravelers");
    }

    /** Which travellers may be chosen with several travellers. */
    public static int getMulTravelersRange(Long companyId) {
        // Unset gives 0. TripBillTravelerUtils.getF7FilterInfo acts on 1 and 2, and any other
        // value limits the choice to the bill's department.
        return getInt(companyId, "multravelersrange", 0);
    }

    /**
     * The return type is boxed but never null: an unset value gives false. The same holds for the
     * Boolean getters below.
     */
    public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
        return Boolean.valueOf(getBoolean(companyId, "ispublicupfilterbysupplier"));
    }

    public static Boolean getIsTripUpFilterBySupplier(Long companyId) {
        return Boolean.valueOf(getBoolean(companyId, "istripupfilterbysupplier"));
    }

    public static boolean getIsShowInvoiceEntry(Long companyId) {
        return getBoolean(companyId, "isshowinvoiceentry");
    }

    /** Which loans a reimbursement may write off: "0" the applier's, "1" the company's... */
    public static String getLoanDrawRange(Long companyId) {
        // Defaults to "0" when unset or blank, like most string parameters here.
        return getString(companyId, "loandrawrange", "0");
    }

    public static boolean getMeettingToTrip(Long companyId) {
        return getBoolean(companyId, "meettingtotrip");
    }

    /** How the standard of a trip with several travellers is checked. */
    public static String getMultiTravelerStdControlType(Long companyId) {
        // The same "0" default applies to the bill range, contract relation, budget position and
        // reserve control getters below.
        return getString(companyId, "multitravelerstdcontroltype", "0");
    }

    /** Which bills a public reimbursement may draw. */
    public static String getPublicupbillrange(Long companyId) {
        return getString(companyId, "publicupbillrange", "0");
    }

    /** Whether (and how) a public reimbursement relates to a contract. */
    public static String getRelationContract(Long companyId) {
        return getString(companyId, "relationcontract", "0");
    }

    /** Who may be chosen as reimburser for others. */
    public static int getScopeOfMultiReimburserNew(Long companyId) {
        return getInt(companyId, "scopeofmultireimburser", 0);
    }

    /** Where the budget shows on the bill: "0" the head. */
    public static String getShowBudgetPosition(Long companyId) {
        return getString(companyId, "showbudgetposition", "0");
    }

    /** How the days of a trip allowance are counted. */
    public static SubsidiesDayParamEnum getSubsidiesDaysCalculationType(Long companyId) {
        // Only "1" means ADD_ONE_CONTROL. Any other value, unset included, gives the first other
        // constant in declaration order, so reordering the enum changes the result. The result is
        // null only when the enum has no other constant.
        boolean addOne = "1".equals(getString(companyId, "subsidiesdayscalculationtype", "0"));
        if (addOne) {
            return SubsidiesDayParamEnum.ADD_ONE_CONTROL;
        }
        for (SubsidiesDayParamEnum type : SubsidiesDayParamEnum.values()) {
            if (type != SubsidiesDayParamEnum.ADD_ONE_CONTROL) {
                return type;
            }
        }
        return null;
    }

    /** Which trip dates a trip reimbursement may choose: "0" none after today. */
    public static String getTripReimDateSelectRange(Long companyId) {
        // The default here is "1", unlike the "0" default of the other string parameters.
        return getString(companyId, "tripreimdateselectrange", "1");
    }

    /** The page style of a trip reimbursement: "card" or "grid". */
    public static String getTripReimburseType(Long companyId) {
        return getString(companyId, "tripreimbursetype", "card");
    }

    /** The page style of a trip reimbursement for the company of the current user. */
    public static String getTripReimburseTypeByCurrentUser() {
        // The current user's company is looked up on every call.
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
        return getTripReimburseType(companyId);
    }

    /** How booking a trip is tied to a trip request. */
    public static String getTripReserveControlType(Long companyId) {
        return getString(companyId, "tripreservecontroltype", "0");
    }

    public static ControlMethodEnum getTripStandardControlLevel(Long companyId) {
        // The stored value, "0" when unset, is mapped through ControlMethodEnum; the vehicle level
        // below works the same way.
        return ControlMethodEnum.getContrlMethodEnumByValue(getString(companyId, "tripstandardcontrollevel", "0"));
    }

    public static ControlMethodEnum getVehicleStdControlLevel(Long companyId) {
        return ControlMethodEnum.getContrlMethodEnumByValue(getString(companyId, "vehiclestdcontrollevel", "0"));
    }

    public static boolean getTripStdNeedOnlySumCheck(Long companyId) {
        return getBoolean(companyId, "tripstdneedonlysumcheck");
    }

    public static boolean getTripStdNeedSumCheck(Long companyId) {
        return getBoolean(companyId, "tripstdneedsumcheck");
    }

    public static boolean getTripexpenseitemMustInput(Long companyId) {
        return getBoolean(companyId, "tripexpenseitemmustinput");
    }

    /** Whether measuring units are kept on the head or per entry. */
    public static UnitShowTypeEnum getUnitShowTypes(Long companyId) {
        // "0", or HEAD's name in any case, gives HEAD. Any other value gives the first other
        // constant in declaration order, and HEAD only when there is none.
        String value = getString(companyId, "unitshowtypes", "0");
        if ("0".equals(value) || UnitShowTypeEnum.HEAD.name().equalsIgnoreCase(value)) {
            return UnitShowTypeEnum.HEAD;
        }
        for (UnitShowTypeEnum type : UnitShowTypeEnum.values()) {
            if (type != UnitShowTypeEnum.HEAD) {
                return type;
            }
        }
        return UnitShowTypeEnum.HEAD;
    }

    public static Boolean isAmountOverInvoice(Long companyId) {
        return Boolean.valueOf(getBoolean(companyId, "isamountoverinvoice"));
    }

    /**
     * The string name, not the method name, is what is looked up: for example, isCalDayCountChange
     * reads "caldaycountchange".
     */
    public static boolean isCalDayCountChange(Long companyId) {
        return getBoolean(companyId, "caldaycountchange");
    }

    public static boolean isEnableExpItemFilterByInvoice(Long companyId) {
        return getBoolean(companyId, "expitemfilterbyinvoice");
    }

    public static boolean isEnableHighSeasonTripStandard(Long companyId) {
        return getBoolean(companyId, "highseasontripstandard");
    }

    public static boolean isEnableItemAmountEdit(Long companyId) {
        return getBoolean(companyId, "itemamountedit");
    }

    public static boolean isEnableProjectShare(Long companyId) {
        return getBoolean(companyId, "projectshare");
    }

    public static boolean isEnablePushFinapbill(Long companyId) {
        return getBoolean(companyId, "pushfinapbill");
    }

    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return getBoolean(companyId, "reimbursecontrolbycompany");
    }

    public static boolean isEnableTripStandard(Long companyId) {
        return getBoolean(companyId, "tripstandard");
    }

    public static boolean isOpenTripDateControl(Long companyId) {
        return getBoolean(companyId, "tripdatecontrol");
    }

    public static boolean isPublicreimToPayable(Long companyId) {
        return getBoolean(companyId, "publicreimtopayable");
    }

    public static boolean isShowBalanceAmtInExpdetail(Long companyId) {
        return getBoolean(companyId, "showbalanceamtinexpdetail");
    }

    public static boolean isToPurchasebill(Long companyId) {
        return getBoolean(companyId, "topurchasebill");
    }

    public static boolean isUseLittleKApp(Long companyId) {
        return getBoolean(companyId, "uselittlekapp");
    }

    /** Whether a bill takes the payee's account currency: "1" yes, "0" no. */
    public static String isgetaccountcurrency(Long companyId) {
        // Returned as the text "1" or "0", not a boolean, so callers compare strings.
        return getString(companyId, "isgetaccountcurrency", "0");
    }

    /** Whether an expense entered by hand is offset (deducted). */
    public static boolean manuallyaddexpenseoffset(Long companyId) {
        return getBoolean(companyId, "manuallyaddexpenseoffset");
    }
}
