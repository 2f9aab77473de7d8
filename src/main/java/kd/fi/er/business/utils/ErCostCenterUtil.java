package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost centers on bills. A cost center ("bos_costcenter") belongs to a department ("dept") and is
 * accounted in a cost company ("accountorg"). Whether a company uses cost centers is its
 * parameter "costorgusemode" ("0": not used).
 */
public class ErCostCenterUtil {

    /**
     * Entity id for every cost center load and query in this class.
     */
    public static final String COST_CENTER_ENTITY = "bos_costcenter";

    /**
     * Where the bill keeps the cost department, cost company and cost center: by entry ("head"
     * for the bill's head).
     */
    public static final Map<String, ThreeTuple<String, String, String>> COSTDEPT_COSTCENTER_MAP;

    static {
        Map<String, ThreeTuple<String, String, String>> map = new HashMap<>();
        map.put("head", new ThreeTuple<>("costdept", "costcompany", "std_costcenter"));
        map.put("expenseentryentity", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        map.put("entryentity", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        // Trip rows keep their cost center in the same field as expense rows,
        // "std_entrycostcenter"; only the department and company fields differ.
        map.put("tripentry", new ThreeTuple<>("tripcostdept", "tripcostcompany", "std_entrycostcenter"));
        COSTDEPT_COSTCENTER_MAP = Collections.unmodifiableMap(map);
    }

    private ErCostCenterUtil() {
    }

    /**
     * A field counts as present when the model has the property, so one helper serves bills that
     * lack some of these fields.
     */
    private static boolean has(IDataModel model, String field) {
        return model.getProperty(field) != null;
    }

    /**
     * Row -1 reads the head; a row with parent -1 reads a top-level entry; otherwise it reads a
     * subentry row inside the parent row.
     */
    private static Object get(IDataModel model, String field, int row, int parentRow) {
        if (row < 0) {
            return model.getValue(field);
        }
        return parentRow < 0 ? model.getValue(field, row) : model.getValue(field, row, parentRow);
    }

    /**
     * Writing a field the bill lacks is silently skipped, with the same addressing by row and
     * parent row as get.
     */
    private static void set(IDataModel model, String field, Object value, int row, int parentRow) {
        if (!has(model, field)) {
            return;
        }
        if (row < 0) {
            model.setValue(field, value);
        } else if (parentRow < 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value, row, parentRow);
        }
    }

    /**
     * No company found means no cost centers. Only mode "0" turns them off; any other mode, null
     * included, counts as in use.
     */
    private static boolean usesCostCenter(IFormView view) {
        DynamicObject company = getCompanyForMob(view);
        return company != null && !"0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(company)));
    }

    // ---------------------------------------------------------------- look-ups

    /** The bill's company, from this page or, for a second page, from the bill it was opened from. */
    public static DynamicObject getCompanyForMob(IFormView view) {
        if (view == null) {
            return null;
        }
        IDataModel model = view.getModel();
        // The value must be a loaded DynamicObject, not just non-null, or the parent page is tried
        // instead.
        if (model != null && has(model, "company") && model.getValue("company") instanceof DynamicObject) {
            return (DynamicObject) model.getValue("company");
        }
        IFormView parent = view.getParentView();
        if (parent != null && parent.getModel() != null && parent.getModel().getProperty("company") != null
            && parent.getModel().getValue("company") instanceof DynamicObject) {
            return (DynamicObject) parent.getModel().getValue("company");
        }
        return null;
    }

    /** Whether the bill's company uses cost centers. */
    public static boolean checkCompanyMode(IFormView view) {
        return usesCostCenter(view);
    }

    /** The enabled leaf cost center of the department, or null. */
    public static DynamicObject getCostCenterByCostDept(Long deptId) {
        if (deptId == null) {
            return null;
        }
        // Only enabled leaf cost centers of the department qualify.
        QFilter filter = new QFilter("dept", "=", deptId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        DynamicObject[] centers = BusinessDataServiceHelper.load(COST_CENTER_ENTITY, "id,number,name,dept,accountorg,isleaf",
            new QFilter[] {filter});
        // Several centers may match and no order is asked for, so the first one loaded is
        // returned.
        return centers == null || centers.length == 0 ? null : centers[0];
    }

    /**
     * Never returns null; when nothing matches, the list is empty.
     */
    public static List<DynamicObject> getCostCenterByFilter(QFilter filter) {
        DynamicObject[] centers = BusinessDataServiceHelper.load(COST_CENTER_ENTITY,
            "id,number,name,parent,dept,accountorg,isleaf,enable", new QFilter[] {filter});
        List<DynamicObject> list = new ArrayList<>();
        if (centers != null) {
            Collections.addAll(list, centers);
        }
        return list;
    }

    /** The cost company the cost center is accounted in. */
    public static DynamicObject getCostCompanyByCostCenter(DynamicObject costCenter) {
        if (costCenter == null) {
            return null;
        }
        // A cost center loaded with "accountorg" answers at once; otherwise the company id is
        // queried and then loaded.
        if (costCenter.containsProperty("accountorg") && costCenter.get("accountorg") instanceof DynamicObject) {
            return (DynamicObject) costCenter.get("accountorg");
        }
        DynamicObject row = QueryServiceHelper.queryOne(COST_CENTER_ENTITY, "accountorg",
            new QFilter[] {new QFilter("id", "=", costCenter.getPkValue())});
        // An id of 0 means the cost center has no cost company.
        if (row == null || row.getLong("accountorg") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.getLong("accountorg"), "bos_org");
    }

    public static boolean isLeafCostCenter(Object costCenter) {
        if (!(costCenter instanceof DynamicObject)) {
            return false;
        }
        DynamicObject center = (DynamicObject) costCenter;
        // A loaded "isleaf" is used as it is; otherwise the database is asked.
        if (center.containsProperty("isleaf")) {
            return center.getBoolean("isleaf");
        }
        return QueryServiceHelper.exists(COST_CENTER_ENTITY,
            new QFilter[] {new QFilter("id", "=", center.getPkValue()).and(new QFilter("isleaf", "=", Boolean.TRUE))});
    }

    /** True when the cost center is accounted in another company than the cost company. */
    public static boolean costCenterHasCostCompany(Object costCenter, Object costCompany) {
        // A cost center whose own company is unknown gives false, so callers keep it instead of
        // clearing it.
        if (!(costCenter instanceof DynamicObject) || costCompany == null) {
            return false;
        }
        DynamicObject centerCompany = getCostCompanyByCostCenter((DynamicObject) costCenter);
        Long centerCompanyId = ErCommonUtils.getPk(centerCompany);
        return centerCompanyId != null && !centerCompanyId.equals(ErCommonUtils.getPk(costCompany));
    }

    // ---------------------------------------------------------------- defaults

    /**
     * A bill must have a cost company when it has a company; else the user is told and the check
     * fails.
     */
    public static boolean checkCostOrg(AbstractFormPlugin plugin, String origin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // The check passes when the bill has no cost company field or no company yet.
        if (!has(model, "costcompany") || model.getValue("company") == null) {
            return true;
        }
        if (model.getValue("costcompany") == null) {
            view.showTipNotification(ResManager.loadKDString("未找到费用承担公司，请检查申请人的组织。", "ErCostCenterUtil_0",
                "fi-er-business"));
            return false;
        }
        return true;
    }

    /** The head cost center from the cost department. */
    public static void initHeadCostCenter(IFormView view, boolean override) {
        IDataModel model = view.getModel();
        // Nothing is done when the bill has no head cost center or its company does not use cost
        // centers.
        if (!has(model, "std_costcenter") || !usesCostCenter(view)) {
            return;
        }
        // Without override, a head cost center already chosen is kept.
        if (!override && model.getValue("std_costcenter") != null) {
            return;
        }
        Object costDept = has(model, "costdept") ? model.getValue("costdept") : null;
        DynamicObject center = getCostCenterByCostDept(ErCommonUtils.getPk(costDept));
        // Even with override, the current cost center stays when the department has none.
        if (center != null) {
            model.setValue("std_costcenter", center.getPkValue());
        }
    }

    /** A new entry row takes the head cost center. */
    public static void initEntryCostCenter(IDataModel model, String entryKey, int rowIndex, int parentRowIndex) {
        ThreeTuple<String, String, String> fields = COSTDEPT_COSTCENTER_MAP.get(entryKey);
        // Only entry rows are filled here; row -1 (the head) and unknown entries are ignored.
        if (fields == null || rowIndex < 0 || !has(model, fields.item3) || !has(model, "std_costcenter")) {
            return;
        }
        Object headCenter = model.getValue("std_costcenter");
        // Only empty rows take the head value; a cost center already on the row is kept.
        if (headCenter != null && get(model, fields.item3, rowIndex, parentRowIndex) == null) {
            set(model, fields.item3, ErCommonUtils.getObjectValue(headCenter), rowIndex, parentRowIndex);
        }
    }

    /** The cost center of a row (or of the head, row -1) from its cost department. */
    public static void setCostCenterByCostDept(IFormView view, String entryKey, DynamicObject costDept, int rowIndex,
        int parentRowIndex) {
        ThreeTuple<String, String, String> fields = COSTDEPT_COSTCENTER_MAP.get(entryKey);
        IDataModel model = view.getModel();
        if (fields == null || !has(model, fields.item3) || !usesCostCenter(view)) {
            return;
        }
        // Unlike the head default, no cost center found clears the field.
        DynamicObject center = getCostCenterByCostDept(ErCommonUtils.getPk(costDept));
        set(model, fields.item3, center == null ? null : center.getPkValue(), rowIndex, parentRowIndex);
    }

    /** Shows the cost center fields only when the company uses cost centers. */
    public static void dealCostCenter(IFormView view) {
        boolean visible = usesCostCenter(view);
        // Both fields are toggled together; a field the page lacks is passed along as is.
        view.setVisible(Boolean.valueOf(visible), new String[] {"std_costcenter", "std_entrycostcenter"});
    }

    // ---------------------------------------------------------------- changes

    /** The head cost department changed: the head cost center follows. */
    public static void costDeptChange(IFormView view) {
        IDataModel model = view.getModel();
        if (!has(model, "costdept")) {
            return;
        }
        Object dept = model.getValue("costdept");
        // A department that is not loaded is passed as null.
        setCostCenterByCostDept(view, "head", dept instanceof DynamicObject ? (DynamicObject) dept : null, -1, -1);
    }

    /** The head cost company changed: a head cost center of another company is cleared. */
    public static void headCostCompanyChange(DynamicObject costCompany, IFormView view) {
        IDataModel model = view.getModel();
        // An empty head cost center gives false and is left alone.
        if (has(model, "std_costcenter") && costCenterHasCostCompany(model.getValue("std_costcenter"), costCompany)) {
            model.setValue("std_costcenter", null);
        }
    }

    /** An entry cost company changed: entry cost centers of another company are cleared. */
    public static void entryCostCompanyChange(IFormView view) {
        IDataModel model = view.getModel();
        if (!has(model, "std_entrycostcenter") || !has(model, "entrycostcompany") || !has(model, "expenseentryentity")) {
            return;
        }
        // Only rows of "expenseentryentity" are checked; trip rows are not touched.
        int count = model.getEntryRowCount("expenseentryentity");
        for (int i = 0; i < count; i++) {
            if (costCenterHasCostCompany(model.getValue("std_entrycostcenter", i), model.getValue("entrycostcompany", i))) {
                model.setValue("std_entrycostcenter", null, i);
            }
        }
    }

    /**
     * The head cost center changed: the cost company follows the cost center, and the expense
     * rows take the new cost center when asked to.
     */
    public static void headCostCenterChange(IFormView view, Object costCenter, boolean toEntries) {
        IDataModel model = view.getModel();
        // A cleared cost center changes nothing: the company and the rows keep their values.
        if (!(costCenter instanceof DynamicObject)) {
            return;
        }
        DynamicObject costCompany = getCostCompanyByCostCenter((DynamicObject) costCenter);
        // The company is left as it is when the cost center has no cost company.
        if (costCompany != null && has(model, "costcompany")) {
            model.setValue("costcompany", costCompany.getPkValue());
        }
        if (toEntries && has(model, "std_entrycostcenter") && has(model, "expenseentryentity")) {
            int count = model.getEntryRowCount("expenseentryentity");
            for (int i = 0; i < count; i++) {
                // Every expense row is overwritten, including rows that held a cost center of
                // their own.
                model.setValue("std_entrycostcenter", ((DynamicObject) costCenter).getPkValue(), i);
                if (costCompany != null && has(model, "entrycostcompany")) {
                    model.setValue("entrycostcompany", costCompany.getPkValue(), i);
                }
            }
        }
    }

    /** The head cost center of a trip bill changed: every trip row takes it. */
    public static void costCenterChangeForTrip(IFormView view, Object costCenter) {
        IDataModel model = view.getModel();
        // The expense rows are not changed here (false); the trip rows follow below.
        headCostCenterChange(view, costCenter, false);
        if (!(costCenter instanceof DynamicObject) || !has(model, "tripentry") || !has(model, "std_entrycostcenter")) {
            return;
        }
        DynamicObject costCompany = getCostCompanyByCostCenter((DynamicObject) costCenter);
        int count = model.getEntryRowCount("tripentry");
        for (int i = 0; i < count; i++) {
            entryCenterChange(view, "tripentry", costCenter, costCompany, i, -1);
        }
    }

    /** The cost center of the trip row being edited changed. */
    public static void costCenterChangeForTripEdit(IFormView view, Object costCenter) {
        IDataModel model = view.getModel();
        if (!(costCenter instanceof DynamicObject)) {
            return;
        }
        DynamicObject costCompany = getCostCompanyByCostCenter((DynamicObject) costCenter);
        // The trip company field is preferred; "entrycostcompany" is used only when the page lacks
        // it.
        String companyField = COSTDEPT_COSTCENTER_MAP.get("tripentry").item2;
        if (costCompany != null && has(model, companyField)) {
            model.setValue(companyField, costCompany.getPkValue());
        } else if (costCompany != null && has(model, "entrycostcompany")) {
            model.setValue("entrycostcompany", costCompany.getPkValue());
        }
    }

    private static void entryCenterChange(IFormView view, String entryKey, Object costCenter, DynamicObject costCompany,
        int rowIndex, int parentRowIndex) {
        ThreeTuple<String, String, String> fields = COSTDEPT_COSTCENTER_MAP.get(entryKey);
        IDataModel model = view.getModel();
        if (fields == null) {
            return;
        }
        // Objects are compared by reference, so the row is rewritten unless it holds this very
        // object.
        if (get(model, fields.item3, rowIndex, parentRowIndex) != costCenter) {
            set(model, fields.item3, ErCommonUtils.getObjectValue(costCenter), rowIndex, parentRowIndex);
        }
        // With no cost company the row's company stays as it is.
        if (costCompany != null) {
            set(model, fields.item2, costCompany.getPkValue(), rowIndex, parentRowIndex);
        }
    }

    private static void entryCostCenterChange(IFormView view, String entryKey, Object costCenter, int rowIndex,
        int parentRowIndex) {
        // Only the row's cost company follows here; the cost center field itself is not written.
        if (!(costCenter instanceof DynamicObject)) {
            return;
        }
        DynamicObject costCompany = getCostCompanyByCostCenter((DynamicObject) costCenter);
        ThreeTuple<String, String, String> fields = COSTDEPT_COSTCENTER_MAP.get(entryKey);
        if (costCompany != null && fields != null) {
            set(view.getModel(), fields.item2, costCompany.getPkValue(), rowIndex, parentRowIndex);
        }
    }

    /** An expense row's cost center changed (PC): its cost company follows. */
    public static void costEntryCenterChangeForPC(IFormView view, Object costCenter, int rowIndex) {
        entryCostCenterChange(view, "expenseentryentity", costCenter, rowIndex, -1);
    }

    /** An expense row's cost center changed (mobile): its cost company follows. */
    public static void costEntryCenterChangeForMob(IFormView view, Object costCenter, int rowIndex) {
        entryCostCenterChange(view, "expenseentryentity", costCenter, rowIndex, -1);
    }

    /** A contract row's cost center changed: its cost company follows. */
    public static void costEntryCenterChangeContractForPC(IFormView view, Object costCenter, int rowIndex) {
        // Contract rows live in "expenseentryentity" too.
        entryCostCenterChange(view, "expenseentryentity", costCenter, rowIndex, -1);
    }

    /** A trip row's cost center changed (PC). */
    public static void costEntryCenterChangeForTripPC(IFormView view, Object costCenter, int rowIndex) {
        entryCostCenterChange(view, "tripentry", costCenter, rowIndex, -1);
    }

    /** A trip row's cost center changed (mobile). */
    public static void costEntryCenterChangeForTripMob(IFormView view, Object costCenter, int rowIndex) {
        entryCostCenterChange(view, "tripentry", costCenter, rowIndex, -1);
    }

    /** A trip expense row's cost center changed (PC). */
    public static void travelEntryCostCenterChangeForPC(IFormView view, Object costCenter, int rowIndex, int parentRowIndex) {
        // parentRowIndex selects the trip row that holds this expense row.
        entryCostCenterChange(view, "entryentity", costCenter, rowIndex, parentRowIndex);
    }

    /** On the mobile second page, an expense row's cost center changed. */
    public static void mobSecondcostEntryCenterChange(IFormView view, Object costCenter, int rowIndex) {
        IDataModel model = view.getModel();
        if (!(costCenter instanceof DynamicObject)) {
            return;
        }
        DynamicObject costCompany = getCostCompanyByCostCenter((DynamicObject) costCenter);
        if (costCompany == null) {
            return;
        }
        // The row's company is preferred; the head company is set only when the page has no row
        // company and its entity has a non-blank name.
        if (has(model, "entrycostcompany")) {
            model.setValue("entrycostcompany", costCompany.getPkValue(), rowIndex);
        } else if (has(model, "costcompany") && StringUtils.isNotBlank(model.getDataEntityType().getName())) {
            model.setValue("costcompany", costCompany.getPkValue());
        }
    }
}
