package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The shared data of the expense bills: a new bill's applier, department, company and cost
 * bearer, its receive (account) entry, and the trip entries with their expense rows.
 */
public class CoreBaseBillServiceHelper {

    private static final String ENTRY_ACCOUNT = "accountentry";
    private static final String ENTRY_TRIP = "tripentry";
    private static final String ENTRY_TRIP_EXPENSE = "entryentity";
    private static final String ENTITY_TRIP_EXPENSE_ITEM = "er_tripexpenseitem";
    private static final String TRIP_ITEM_FIELDS = "id,number,name,attribute,isdefault,isoffset,taxrate,expenseitemicon,vehicle";

    /** the administrative view of the organisation tree */
    private static final Long ADMIN_VIEW = 1L;
    private static final String ADMIN_VIEW_NUMBER = "01";
    /** the accounting view of the organisation tree */
    private static final String ACCOUNTING_VIEW = "10";

    // ---------------------------------------------------------------- new bill

    /**
     * The header of a new bill for a user, from his main position.
     */
    public static Map<String, Object> createNewData(Long userId) {
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        DynamicObject dept = (DynamicObject) userMap.get("org");
        return createNewData(userId, userMap, dept);
    }

    /**
     * The header of a new bill for a user in one of his departments.
     */
    public static Map<String, Object> createNewData(Long userId, Long deptId) {
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        // A null department falls back to the user's main department.
        DynamicObject dept = deptId == null ? (DynamicObject) userMap.get("org")
            : BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user != null && dept != null) {
            for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
                DynamicObject dpt = entry.getDynamicObject("dpt");
                // Every entry for the same department overwrites the position, so the last
                // matching entry wins. When none matches, the main position from getUserMap stays.
                if (dpt != null && dpt.getPkValue().equals(dept.getPkValue())) {
                    userMap.put("position", entry.getString("position"));
                }
            }
        }
        return createNewData(userId, userMap, dept);
    }

    private static Map<String, Object> createNewData(Long userId, Map<String, Object> userMap, DynamicObject dept) {
        // In the order the fields are written: the companies before the department, whose change
        // reads the company it had.
        Map<String, Object> billMap = new LinkedHashMap<>();
        Long deptId = dept == null ? null : (Long) dept.getPkValue();
        if (dept != null) {
            Long companyId = initCompanyByDept(deptId);
            billMap.put("company", companyId);
            Long costCompanyId = getAccountOrgId(deptId);
            billMap.put("costcompany", costCompanyId);
            // initCompanyByDept returns 0 rather than null when there is no company, so both are
            // tested. Without a company, no currency is written.
            if (companyId != null && companyId != 0L) {
                billMap.put("currency", BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId));
            }
        }
        billMap.put("applier", userId);
        billMap.put("tel", userMap.get("tel"));
        // A missing position is written as an empty string, never as null.
        billMap.put("applierpositionstr", userMap.get("position") == null ? "" : userMap.get("position"));
        // "org" holds the department object itself, while "costdept" holds only its id.
        billMap.put("org", dept);
        if (dept != null) {
            billMap.put("costdept", deptId);
        }
        return billMap;
    }

    /**
     * Lets an extension service change the header of a new bill before it is written.
     */
    @SuppressWarnings("unchecked")
    public static void extService(IFormView view, Map<String, Object> billMap) {
        Object result = ErExpandServiceFacade.get().invokeExtService("ext.service.er.createNewData", "createNewData",
            new Object[]{view, billMap}, new Class[]{IFormView.class, Map.class});
        if (result instanceof Map) {
            // The extension's entries overwrite entries with the same key, which keep their place
            // in the write order. New keys are written last. A result that is not a Map is
            // ignored.
            billMap.putAll((Map<String, Object>) result);
        }
    }

    /**
     * Writes the header of a new bill into the fields that the bill has.
     */
    public static void initObjByMap(IDataModel model, Map<String, Object> billMap) {
        for (Map.Entry<String, Object> entry : billMap.entrySet()) {
            // Keys the bill has no field for are skipped, so one map serves bills of different
            // types. The values are written in the map's order.
            if (model.getProperty(entry.getKey()) != null) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- organisations

    /**
     * The company a department belongs to; 0 when there is none.
     */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null || deptId == 0L) {
            return 0L;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        if (company == null || company.get("id") == null) {
            return 0L;
        }
        return Long.valueOf(company.get("id").toString());
    }

    public static Long initCompanyByDept(long deptId) {
        return initCompanyByDept(Long.valueOf(deptId));
    }

    /**
     * The accounting organisation of an organisation: the organisation itself when it keeps
     * accounts (org view "10"), else the nearest one above it that does, else its company.
     */
    public static Long getAccountOrgId(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return 0L;
        }
        // An organisation that keeps accounts itself is returned without climbing the tree.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, ACCOUNTING_VIEW)) {
            return orgId;
        }
        List<Long> accountOrgs = OrgUnitServiceHelper.getAllToOrg(ADMIN_VIEW_NUMBER, ACCOUNTING_VIEW, orgId, true);
        if (accountOrgs != null && !accountOrgs.isEmpty()) {
            // When several accounting organisations are found, the first one in the returned list
            // is taken.
            return accountOrgs.get(0);
        }
        // This may be 0 when the organisation has no company either.
        return initCompanyByDept(orgId);
    }

    /**
     * As getAccountOrgId(Long); the flag tells that the id is a company.
     */
    public static Long getAccountOrgId(Long orgId, Boolean isCompany) {
        return getAccountOrgId(orgId);
    }

    public static Long getAccountOrgId(Long orgId, boolean isCompany) {
        return getAccountOrgId(orgId, Boolean.valueOf(isCompany));
    }

    public static Long getAccountOrgId(boolean isDept, Long orgId) {
        return getAccountOrgId(orgId);
    }

    /**
     * The cost company that a new cost department brings: its accounting organisation; without
     * a department the cost company stays as it is.
     */
    public static Long getAccountOrgId(CostDeptF7ChangePram param) {
        Long costDeptId = ErCommonUtils.getPk(param.getCostDept());
        // Without a cost department, the current cost company is returned unchanged; this is null
        // when that is empty too.
        if (costDeptId == null || costDeptId == 0L) {
            return ErCommonUtils.getPk(param.getCostCompany());
        }
        return getAccountOrgId(costDeptId);
    }

    /**
     * Every enabled organisation that keeps accounts.
     */
    public static List<Long> findAllCostCompany() {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")});
        List<Long> ids = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            // This makes one checkOrgFunction call per enabled organisation.
            if (OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), ACCOUNTING_VIEW)) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The companies that may bear the cost of a department: its accounting organisation and the
     * accounting organisations above it.
     */
    public static List<Long> findCostCompanysByCostDept(Long costDeptId) {
        List<Long> ids = new ArrayList<>();
        Long accountOrgId = getAccountOrgId(costDeptId);
        if (accountOrgId != null && accountOrgId != 0L) {
            ids.add(accountOrgId);
        }
        return ids;
    }

    /**
     * The fund organisation that pays for a cost company: the one it delegates funds to, else
     * the company itself when it keeps funds.
     */
    public static DynamicObject getFundingOrg(DynamicObject costCompany) {
        if (costCompany == null) {
            return null;
        }
        Long costCompanyId = (Long) costCompany.getPkValue();
        Long fundOrgId = kd.bos.servicehelper.org.OrgServiceHelper.getToOrg("10", "08", costCompanyId, 0L);
        // The company pays for itself only when nothing is delegated from it and its own record
        // has fisbankroll set; with neither, the result is null, not an empty object.
        if ((fundOrgId == null || fundOrgId == 0L) && QueryServiceHelper.exists("bos_org",
            new QFilter[]{new QFilter("id", "=", costCompanyId), new QFilter("fisbankroll", "=", Boolean.TRUE)})) {
            fundOrgId = costCompanyId;
        }
        if (fundOrgId == null || fundOrgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(fundOrgId, "bos_org");
    }

    /**
     * Whether the appliers to choose from are those of the default range (the company's setting
     * applierselectrange is empty or "0") rather than the whole tenant.
     */
    public static boolean isDefaultApplierSelectRangeType(Long companyId) {
        // A null company, or a setting that is unset or blank, counts as the default range.
        Object range = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, "applierselectrange");
        return range == null || StringUtils.isBlank(range.toString()) || "0".equals(range.toString());
    }

    /**
     * The appliers to choose from for a bill type: the users of the departments under the company
     * of the current department.
     */
    public static QFilter getApplierSelectFilterByCurOrgId(Long deptId, String billType) {
        Long companyId = initCompanyByDept(deptId);
        // Without a company, only the users of the department itself can be chosen.
        if (companyId == null || companyId == 0L) {
            return new QFilter("entryentity.dpt", "=", deptId);
        }
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(ADMIN_VIEW, Collections.singletonList(companyId), true);
        return new QFilter("entryentity.dpt", "in", orgIds);
    }

    /**
     * Whether the bill may take the cost bearer from its source bill (company setting
     * enablealtercostbear).
     */
    public static boolean isEnableAlterCostOrgInfoFromSrcBill(Long companyId, DynamicObject targetBill) {
        if (companyId == null || companyId == 0L) {
            return false;
        }
        Object value = ErCommonUtils.getEMParameter(companyId, "enablealtercostbear");
        // Both "true" (in any case) and "1" count as enabled.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * A bill whose cost is borne by its header: every entry takes the header's cost company and
     * cost department.
     */
    public static void refreshEntryCostOrgByHeadCostOrg(IDataModel model) {
        Object costCompany = model.getValue("costcompany");
        Object costDept = model.getValue("costdept");
        for (String entryKey : new String[]{ENTRY_TRIP, "expenseentryentity"}) {
            if (model.getProperty(entryKey) == null) {
                continue;
            }
            int rowCount = model.getEntryRowCount(entryKey);
            for (int row = 0; row < rowCount; row++) {
                DynamicObject rowData = model.getEntryEntity(entryKey).get(row);
                // The fields are checked on each row because an entry type may lack one or both.
                // Entries the bill does not have are skipped.
                if (rowData.getDataEntityType().getProperties().containsKey("entrycostcompany")) {
                    model.setValue("entrycostcompany", costCompany, row);
                }
                if (rowData.getDataEntityType().getProperties().containsKey("entrycostdept")) {
                    model.setValue("entrycostdept", costDept, row);
                }
            }
        }
    }

    /**
     * Whether the cost company must be filled: only when the company's cost org use mode is not
     * "0".
     */
    public static void setBillCostOrgUseMode(IDataModel model) {
        if (model.getProperty("costorgusemode") == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Without a company, the mode is "0".
        String mode = companyId == null ? "0" : ErCommonUtils.getCostOrgUseMode(companyId);
        model.setValue("costorgusemode", mode);
    }

    // ---------------------------------------------------------------- receive entry

    /**
     * The first receive row (made when there is none), paid to the applier's default account when
     * he has one; returns its index.
     */
    public static int initDefaultAccountEntry(IDataModel model) {
        // An existing first row is reused rather than a second one being added. Without a default
        // account the row still exists, but empty.
        int rowIndex = model.getEntryRowCount(ENTRY_ACCOUNT) > 0 ? 0 : model.createNewEntryRow(ENTRY_ACCOUNT);
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject account = applier == null ? null : PayeeServiceHelper.getDefaultAccount((Long) applier.getPkValue());
        if (account != null) {
            fillAccountEntry(model, rowIndex, account);
        }
        return rowIndex;
    }

    /**
     * Fills a receive row with the applier's default account.
     */
    public static void initDefaultAccountEntry(IDataModel model, int rowIndex) {
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier == null) {
            return;
        }
        DynamicObject account = PayeeServiceHelper.getDefaultAccount((Long) applier.getPkValue());
        // A null account clears the row's payee fields, so an applier without a default account
        // leaves the row empty.
        fillAccountEntry(model, rowIndex, account);
    }

    /**
     * A new applier: the receive rows are paid to his default account.
     */
    public static void changeAccountEntry(IDataModel model, Long userId) {
        if (model.getProperty(ENTRY_ACCOUNT) == null) {
            return;
        }
        DynamicObject account = PayeeServiceHelper.getDefaultAccount(userId);
        int rowCount = model.getEntryRowCount(ENTRY_ACCOUNT);
        // With no rows, a row is made only when there is an account to put in it.
        if (rowCount == 0) {
            if (account != null) {
                fillAccountEntry(model, model.createNewEntryRow(ENTRY_ACCOUNT), account);
            }
            return;
        }
        for (int row = 0; row < rowCount; row++) {
            // Every existing row takes the new applier's account; when he has none, every row is
            // cleared.
            fillAccountEntry(model, row, account);
        }
    }

    /**
     * Writes a payee record (er_payeer) into a receive row.
     */
    public static void fillAccountEntry(IDataModel model, int rowIndex, DynamicObject account) {
        model.setValue("payer", account == null ? null : account.getPkValue(), rowIndex);
        model.setValue("payername", account == null ? null : account.get("outpayer"), rowIndex);
        model.setValue("payeraccount", account == null ? null : account.get("payeraccount"), rowIndex);
        model.setValue("payeraccount01", account == null ? null : account.get("payeraccount01"), rowIndex);
        model.setValue("payeraccount02", account == null ? null : account.get("payeraccount02"), rowIndex);
        model.setValue("payeraccountname", account == null ? null : account.get("payeraccountname"), rowIndex);
        model.setValue("payerbank", account == null ? null : ErCommonUtils.getPk(account.get("payerbank")), rowIndex);
        // The currency is written only when the account has one and the entry has the field, so a
        // null account leaves the old currency in place.
        if (account != null && account.get("currency") != null
            && model.getEntryEntity(ENTRY_ACCOUNT).getDynamicObjectType().getProperties().containsKey("accountcurrency")) {
            model.setValue("accountcurrency", ErCommonUtils.getPk(account.get("currency")), rowIndex);
        }
        // A pay mode already chosen is kept; only an empty one takes the default.
        if (model.getValue("paymode", rowIndex) == null) {
            DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
            model.setValue("paymode", payMode == null ? null : payMode.getPkValue(), rowIndex);
        }
    }

    /**
     * The people the bill reimburses besides the applier: the reimbursers of its expense rows
     * when it reimburses several people.
     */
    public static Set<Long> getMultiReimburserIdCollection(IFormView view) {
        // The insertion order is kept and a person on several rows appears only once.
        Set<Long> ids = new LinkedHashSet<>();
        IDataModel model = view.getModel();
        Object isMulti = model.getProperty("ismultireimburser") == null ? null : model.getValue("ismultireimburser");
        // The result is empty unless the bill is flagged as multi-reimburser and has expense rows.
        if (!Boolean.TRUE.equals(isMulti) || model.getProperty("expenseentryentity") == null) {
            return ids;
        }
        for (DynamicObject row : model.getEntryEntity("expenseentryentity")) {
            if (row.getDataEntityType().getProperties().containsKey("reimburser")) {
                Long reimburserId = ErCommonUtils.getPk(row.get("reimburser"));
                if (reimburserId != null && reimburserId != 0L) {
                    ids.add(reimburserId);
                }
            }
        }
        return ids;
    }

    /**
     * The payees to choose from: those of the applier, of the other reimbursers and the shared
     * ones.
     */
    public static void setPayeeF7Filter(ListShowParameter listShowParameter, DynamicObject applier, Set<Long> reimburserIds) {
        Set<Long> payerIds = new HashSet<>();
        if (applier != null) {
            payerIds.add((Long) applier.getPkValue());
        }
        if (reimburserIds != null) {
            payerIds.addAll(reimburserIds);
        }
        // Shared payees can always be chosen. A person's own payees are ORed with them, and the
        // combined filter is added to the list's other filters.
        QFilter filter = new QFilter("isshare", "=", Boolean.TRUE);
        if (!payerIds.isEmpty()) {
            filter = new QFilter("payer", "in", payerIds).or(filter);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * A loaded bill that is no longer a draft (status A) or returned (status D) opens read-only.
     */
    public static void setFromStatus(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        if (model.getProperty("billstatus") == null) {
            return;
        }
        Object billStatus = model.getValue("billstatus");
        // A bill with no status stays editable.
        if (billStatus != null && !"A".equals(billStatus) && !"D".equals(billStatus)) {
            view.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * The repayment date of a loan: the expected date the bill holds, else the bill date plus the
     * loan days of the company (setting loanrepaydays, 30 when unset).
     */
    public static Date computeRepaymentDate(IDataModel model) {
        // A bill without a date, or without the field, counts from today.
        Date bizDate = model.getProperty("bizdate") == null ? null : (Date) model.getValue("bizdate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizDate == null ? new Date() : bizDate);
        int days = 30;
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (companyId != null && companyId != 0L) {
            Object value = ErCommonUtils.getEMParameter(companyId, "loanrepaydays");
            // StringUtils.isNumeric accepts digits only, so a blank, negative or decimal setting
            // keeps the 30 days. A digit string too long for an int passes this test and then
            // makes parseInt throw.
            if (value != null && StringUtils.isNumeric(value.toString())) {
                days = Integer.parseInt(value.toString());
            }
        }
        // The Calendar moves into the next month or year as needed; for example, 30 days added to
        // the 10th of a 31-day month gives the 9th of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    // ---------------------------------------------------------------- trip entries

    /**
     * The enabled trip expense items that a company may use.
     */
    public static List<DynamicObject> getTripExpenseItems(Long companyId) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (companyId != null && companyId != 0L) {
            // The company's base-data filter is applied only when there is a company; without one,
            // every enabled item is returned.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_TRIP_EXPENSE_ITEM, companyId);
            if (baseDataFilter != null) {
                filter = filter.and(baseDataFilter);
            }
        }
        return loadTripItems(new QFilter[]{filter});
    }

    /**
     * The trip expense items that a company's trip rows start with.
     */
    public static List<DynamicObject> getDefaultTripExpenseItems(Long companyId) {
        List<DynamicObject> defaults = new ArrayList<>();
        for (DynamicObject item : getTripExpenseItems(companyId)) {
            if (item.getBoolean("isdefault")) {
                defaults.add(item);
            }
        }
        return defaults;
    }

    public static List<DynamicObject> loadTripItems(QFilter[] filters) {
        // Only the fields in TRIP_ITEM_FIELDS are loaded, so items from here carry nothing else.
        DynamicObject[] items = BusinessDataServiceHelper.load(ENTITY_TRIP_EXPENSE_ITEM, TRIP_ITEM_FIELDS, filters);
        List<DynamicObject> result = new ArrayList<>(items.length);
        Collections.addAll(result, items);
        return result;
    }

    private static DynamicObject getTripRow(IDataModel model, int tripRowIndex) {
        DynamicObjectCollection trips = model.getEntryEntity(ENTRY_TRIP);
        // An index outside the trip rows gives null, and callers then do nothing.
        if (tripRowIndex < 0 || tripRowIndex >= trips.size()) {
            return null;
        }
        return trips.get(tripRowIndex);
    }

    /**
     * A trip row without expense rows gets the company's default trip expense items, the one of
     * its vehicle first. A new trip row without a currency, rate or quote type takes the bill's
     * currency at rate 1, quoted directly, and its default rows take them from it.
     */
    public static void addDefaultTripExpenseEntry(IDataModel model, int tripRowIndex) {
        DynamicObject trip = getTripRow(model, tripRowIndex);
        if (trip == null) {
            return;
        }
        // These trip defaults are set before the check for existing expense rows, so a trip that
        // already has rows still gets them. They must come first because every default row copies
        // its currency, rate and quote type from the trip.
        if (trip.get("tripcurrency") == null && model.getProperty("currency") != null) {
            trip.set("tripcurrency", model.getValue("currency"));
        }
        // A rate of zero counts as unset and becomes 1.
        if (trip.getBigDecimal("tripexchangerate") == null || trip.getBigDecimal("tripexchangerate").signum() == 0) {
            trip.set("tripexchangerate", BigDecimal.ONE);
        }
        if (StringUtils.isBlank(trip.getString("tripquotetype"))) {
            trip.set("tripquotetype", "0");
        }
        DynamicObjectCollection expenses = trip.getDynamicObjectCollection(ENTRY_TRIP_EXPENSE);
        if (!expenses.isEmpty()) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        List<DynamicObject> items = getDefaultTripExpenseItems(companyId);
        Long vehicleItemId = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, trip.getString("vehicle"));
        // The vehicle's item goes first only when it is among the company's enabled items. Any
        // copy of it in the defaults is removed first, so the trip never gets two rows for it.
        if (vehicleItemId != null) {
            for (DynamicObject item : getTripExpenseItems(companyId)) {
                if (vehicleItemId.equals(item.getPkValue())) {
                    items.removeIf(d -> vehicleItemId.equals(d.getPkValue()));
                    items.add(0, item);
                    break;
                }
            }
        }
        for (DynamicObject item : items) {
            addTripExpenseRow(trip, item, companyId, vehicleItemId);
        }
        refreshEntryRowSeq(model, false, tripRowIndex);
    }

    private static void addTripExpenseRow(DynamicObject trip, DynamicObject item, Long companyId, Long vehicleItemId) {
        DynamicObjectCollection expenses = trip.getDynamicObjectCollection(ENTRY_TRIP_EXPENSE);
        Date startDate = trip.getDate("startdate");
        Date endDate = trip.getDate("enddate");
        DynamicObject entry = expenses.addNew();
        entry.set("expenseitem", item);
        entry.set("exchangerate", trip.getBigDecimal("tripexchangerate"));
        entry.set("entrycurrency", trip.getDynamicObject("tripcurrency"));
        entry.set("detailquotetype", trip.get("tripquotetype"));
        entry.set("pic", item.get("expenseitemicon"));
        entry.set("taxrate", item.get("taxrate"));
        entry.set("daycount", trip.get("tripday"));
        // An item with attribute "1" counts subsidy days, which also depend on the company. Every
        // other item counts the nights between the trip's start and end.
        BigDecimal calDaycount = "1".equals(item.getString("attribute"))
            ? CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate, companyId)
            : CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
        entry.set("caldaycount", calDaycount);
        entry.set("trip2startdate", startDate);
        entry.set("trip2enddate", endDate);
        // Only the row of the vehicle's item is flagged; rows of the company's own default items
        // get false.
        entry.set("isdefault", vehicleItemId != null && vehicleItemId.equals(item.getPkValue()));
        entry.set("settlementtype", "1");
    }

    /**
     * A trip row with several vehicles: the first one is the trip's vehicle.
     */
    public static void mulTripVehicle(IDataModel model, String vehicles, int tripRowIndex) {
        List<String> vehicleList = splitVehicles(vehicles);
        // A blank list clears the vehicle.
        model.setValue("vehicle", vehicleList.isEmpty() ? null : vehicleList.get(0), tripRowIndex);
    }

    /**
     * New vehicles on a trip row: each vehicle's trip expense item gets an expense row when the
     * trip has none of it yet.
     */
    public static void refreshVehicleRelateEntry(IDataModel model, String vehicles, int tripRowIndex) {
        DynamicObject trip = getTripRow(model, tripRowIndex);
        if (trip == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // This holds the item ids already on the trip. Two vehicles that map to the same item
        // therefore add only one row, and existing rows are never removed.
        Set<Object> present = new HashSet<>();
        for (DynamicObject expense : trip.getDynamicObjectCollection(ENTRY_TRIP_EXPENSE)) {
            Long itemId = ErCommonUtils.getPk(expense.get("expenseitem"));
            if (itemId != null) {
                present.add(itemId);
            }
        }
        boolean added = false;
        for (String vehicle : splitVehicles(vehicles)) {
            Long itemId = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle);
            if (itemId == null || present.contains(itemId)) {
                continue;
            }
            List<DynamicObject> items = loadTripItems(new QFilter[]{new QFilter("id", "=", itemId)});
            if (!items.isEmpty()) {
                addTripExpenseRow(trip, items.get(0), companyId, itemId);
                present.add(itemId);
                added = true;
            }
        }
        // The rows are renumbered only when one was added.
        if (added) {
            refreshEntryRowSeq(model, false, tripRowIndex);
        }
    }

    private static List<String> splitVehicles(String vehicles) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(vehicles)) {
            return result;
        }
        // Blank pieces are dropped and the rest are trimmed, so "a,,b " gives [a, b].
        for (String vehicle : vehicles.split(",")) {
            if (StringUtils.isNotBlank(vehicle)) {
                result.add(vehicle.trim());
            }
        }
        return result;
    }

    /**
     * A trip request keeps the vehicles of its trips (rvehicle) for the bills that follow it.
     */
    public static void setValueVhc(IDataModel model) {
        if (model.getProperty("rvehicle") == null || model.getProperty(ENTRY_TRIP) == null) {
            return;
        }
        Set<String> vehicles = new LinkedHashSet<>();
        for (DynamicObject trip : model.getEntryEntity(ENTRY_TRIP)) {
            // When a trip row has both fields, the multi-vehicle field "vehicles" wins over
            // "vehicle". Order of first appearance is kept and duplicates are dropped.
            if (trip.getDataEntityType().getProperties().containsKey("vehicles")) {
                vehicles.addAll(splitVehicles(trip.getString("vehicles")));
            } else if (trip.getDataEntityType().getProperties().containsKey("vehicle")) {
                vehicles.addAll(splitVehicles(trip.getString("vehicle")));
            }
        }
        // The list is wrapped in commas so that every vehicle, the first and last included, sits
        // between two commas. For example, vehicles 1 and 3 give ",1,3,". An empty list writes
        // null.
        model.setValue("rvehicle", vehicles.isEmpty() ? null : "," + String.join(",", vehicles) + ",");
    }

    /**
     * Numbers the expense rows of the current trip, or of every trip.
     */
    public static void refreshEntryRowSeq(IDataModel model, boolean allTrips, int currentTripIndex) {
        DynamicObjectCollection trips = model.getEntryEntity(ENTRY_TRIP);
        for (int i = 0; i < trips.size(); i++) {
            // Numbering starts at 1 for each trip. An index that matches no trip numbers nothing.
            if (!allTrips && i != currentTripIndex) {
                continue;
            }
            int seq = 1;
            for (DynamicObject expense : trips.get(i).getDynamicObjectCollection(ENTRY_TRIP_EXPENSE)) {
                expense.set("seq", seq++);
            }
        }
    }

    /**
     * Each trip expense row counts its travellers; a row without travellers counts one.
     */
    public static void refreshTrip2TravelersCount(IDataModel model) {
        for (DynamicObject trip : model.getEntryEntity(ENTRY_TRIP)) {
            for (DynamicObject expense : trip.getDynamicObjectCollection(ENTRY_TRIP_EXPENSE)) {
                if (!expense.getDataEntityType().getProperties().containsKey("trip2travelerscount")) {
                    continue;
                }
                // A row without the travellers field counts one traveller, the same as a row with
                // an empty list.
                DynamicObjectCollection travelers = expense.getDataEntityType().getProperties().containsKey("trip2travelers")
                    ? expense.getDynamicObjectCollection("trip2travelers") : null;
                expense.set("trip2travelerscount", travelers == null || travelers.isEmpty() ? 1 : travelers.size());
            }
        }
    }
}
