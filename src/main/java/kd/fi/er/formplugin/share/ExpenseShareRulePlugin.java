/*
 * Maintains the share-rule entry "expenseentryentity_rule" of expense bills. It fills the first
 * rule row with defaults from the header when a bill is created or bound after a push. It empties
 * the entry when the share rule changes. It links added rule rows to a source detail row by id and
 * seq, and re-syncs or prunes those links when detail rows are deleted. Expense item and project
 * values that no longer fit the chosen cost dept or company are cleared. Behaviour branches on the
 * bill type (share bill, trip reimbursement bill, other). The page-cache flag "iscopybill", set
 * after a copy, is read and removed by afterBindData.
 */
package kd.fi.er.formplugin.share;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Every overridden event except afterCreateNewData calls super first, so the base share-rule
 * handling runs before the entry logic here.
 */
public class ExpenseShareRulePlugin extends CommonShareRulePlugin {

    private static Log logger = LogFactory.getLog(ExpenseShareRulePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObjectCollection ruleEntrys = model
                .getEntryEntity("expenseentryentity_rule");
        if (ruleEntrys == null || ruleEntrys.size() <= 0) {
            return;
        }
        Object shareRule = this.getModel().getValue("sharerule");
        // String.valueOf turns a null rule into "null", so a bill without a rule matches none of
        // these branches and gets no org defaults.
        if (StringUtils.equals("orgrule", String.valueOf(shareRule))
                || StringUtils.equals("monthrule", String.valueOf(shareRule))
                || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
            if (model.getValue("costcompany") != null) {
                Object costcompanyId = ((DynamicObject) model.getValue("costcompany"))
                        .getPkValue();
                // Passes the header company's primary key value to the row field rather than the
                // DynamicObject itself.
                model.setValue("entrycostcompany_orgrule", costcompanyId, 0);
            }
            if (model.getValue("costdept") != null) {
                Object costdeptId = ((DynamicObject) model.getValue("costdept")).getPkValue();
                model.setValue("entrycostdept_orgrule", costdeptId, 0);
            }
        }
        if (StringUtils.equals("monthrule", String.valueOf(shareRule))
                || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
            model.setValue("entrymonth_monthrule", model.getValue("bizdate"), 0);
        }
        DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
        if (costCenter != null) {
            model.setValue("std_entrycostcenter_crule", costCenter, 0);
        }
        // The project source depends on the bill type. Share bills read the pending-share entry,
        // trip reimbursement bills (including "er_tripreimbursebill_ssc") read tripentry, and
        // others read expenseentryentity. Only the first detail row is consulted: with three
        // detail rows on different projects, row 0's project is used.
        DynamicObject project = null;
        if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
            DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity_wait");
            if (expenEntrys != null && expenEntrys.size() > 0) {
                DynamicObject expenEntry = expenEntrys.get(0);
                project = expenEntry.getDynamicObject("std_project_wait");
            }
        } else if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())
                || "er_tripreimbursebill_ssc".equals(this.getView().getEntityId())) {
            DynamicObjectCollection expenEntrys = model.getEntryEntity("tripentry");
            if (expenEntrys != null && expenEntrys.size() > 0) {
                DynamicObject expenEntry = expenEntrys.get(0);
                project = expenEntry.getDynamicObject("std_project");
            }
        } else {
            // Guards against bill types whose model has no "expenseentryentity" property before
            // asking for that entry.
            if (model.getProperty("expenseentryentity") != null) {
                DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity");
                if (expenEntrys != null && expenEntrys.size() > 0) {
                    DynamicObject expenEntry = expenEntrys.get(0);
                    project = expenEntry.getDynamicObject("std_project");
                }
            }
        }
        if (project != null) {
            model.setValue("std_project_comrule", project, 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propNewValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        if ("sharerule".equals(propName)) {
            // Switching the rule discards every existing rule row and the rule period, so rows
            // built under the old rule never mix with the new one.
            model.deleteEntryData("expenseentryentity_rule");
            model.setValue("sharerule_startdate", null);
            model.setValue("sharerule_enddate", null);
            // orgrule makes company and dept required, and expenseitemrule adds the expense item.
            // Month and year rules make all three optional, and any other rule value leaves the
            // required flags as they were.
            if (StringUtils.equals("orgrule", String.valueOf(propNewValue))) {
                setMustInput(true, new String[] {"entrycostcompany_orgrule", "entrycostdept_orgrule"});
            }
            if (StringUtils.equals("expenseitemrule", String.valueOf(propNewValue))) {
                setMustInput(true, new String[] {"entrycostcompany_orgrule", "entrycostdept_orgrule", "entryexpenseitem"});
            }
            if (StringUtils.equals("monthrule", String.valueOf(propNewValue))
                    || StringUtils.equals("yearrule", String.valueOf(propNewValue))) {
                setMustInput(false, new String[] {"entrycostcompany_orgrule", "entrycostdept_orgrule", "entryexpenseitem"});
            }
        }
        // Mirrors the share amount into shareappamount_comrule on the same row, except on trip
        // reimbursement bills.
        if ("shareamount_comrule".equals(propName) && !ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
            model.setValue("shareappamount_comrule", propNewValue, rowIndex);
        }
        // Currency linking applies only to bills that are neither share bills nor trip
        // reimbursement bills, and only when the share method is "amount".
        if (!ErEntityTypeUtils.isShareBill(this.getView().getEntityId()) && !ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
            Object shareMethod = model.getValue("sharemethod");
            if ("entrycurrency".equals(propName) && StringUtils.equals("amount", String.valueOf(shareMethod))) {	// 联动币别
                DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity");
                // rowIndex here is the changed row of the expense detail entry, because the
                // property that changed is that entry's currency field.
                DynamicObject expenEntry = expenEntrys.get(rowIndex);
                Long entryId = (Long) expenEntry.getPkValue();
                DynamicObjectCollection ruleEntrys = model.getEntryEntity("expenseentryentity_rule");
                if (ruleEntrys != null && ruleEntrys.size() > 0) {
                    for (int i = 0; i < ruleEntrys.size(); i++) {
                        DynamicObject ruleEntry = ruleEntrys.get(i);
                        Long waitId = ruleEntry.getLong("sharewaitid_comrule");
                        // Rule rows point at their detail row through sharewaitid_comrule. If
                        // detail row 2 has id 1001 and rule rows 0 and 3 hold 1001, only those two
                        // rows receive the new currency.
                        if (waitId.compareTo(entryId) == 0) {
                            model.setValue("sharecurrency_comrule", propNewValue, i);
                        }
                    }
                    // The rule grid is refreshed once after the loop rather than per row.
                    this.getView().updateView("expenseentryentity_rule");
                }
            }
        }
        // A new dept can make the row's expense item invalid, and a new company can make its
        // project invalid, so each is rechecked and cleared if needed.
        if ("entrycostdept_orgrule".equals(propName)) {
            checkShareExpenseItem((DynamicObject) propNewValue, rowIndex);
        }
        if ("entrycostcompany_orgrule".equals(propName)) {
            checkBdProject((DynamicObject) propNewValue, rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate foper = (FormOperate) args.getSource();
        String key = foper.getOperateKey();
        // The operation key must contain "newshareruleentry", so shorter keys do not match.
        if (StringUtils.contains(key, "newshareruleentry")) {
            IDataModel model = this.getModel();
            Object shareMethod = model.getValue("sharemethod");
            Object shareRule = model.getValue("sharerule");
            if (StringUtils.equals("amount", String.valueOf(shareMethod))
                    || StringUtils.equals("expenseitemrule",
                    String.valueOf(shareRule))) {
                int[] rowIndexs = null;
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    return;
                }
                if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
                    // Share bills take the selection from the pending-share grid, and other bills
                    // from the expense detail grid.
                    EntryGrid grid = (EntryGrid) this.getView().getControl("expenseentryentity_wait");
                    rowIndexs = grid.getSelectRows();
                } else {
                    EntryGrid grid = (EntryGrid) this.getView().getControl("expenseentryentity");
                    rowIndexs = grid.getSelectRows();
                }
                if (rowIndexs == null || rowIndexs.length != 1) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行待摊明细。", "ExpenseShareRulePlugin_0", "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity_rule".equalsIgnoreCase(entryName)) {
            IDataModel model = this.getModel();
            Object shareMethod = model.getValue("sharemethod");
            Object shareRule = model.getValue("sharerule");
            if (StringUtils.equals("amount", String.valueOf(shareMethod))) {
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    return;
                }
                String entityProp;
                if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
                    entityProp = "expenseentryentity_wait";// 单据分摊，取”待摊明细“里的数据
                } else {
                    entityProp = "expenseentryentity";// 场景分摊，取”费用明细“里的数据
                }
                DynamicObjectCollection expenEntrys = model.getEntryEntity(entityProp);
                if (expenEntrys == null || expenEntrys.size() < 1) {
                    return;
                }
                // The detail entry's current row is the source. Its seq, id and currency are
                // stamped on every newly added rule row.
                int expenEntryIndex = model.getEntryCurrentRowIndex(entityProp);
                DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                int seq = expenEntry.getInt("seq");
                DynamicObject entryCurrency;
                // Share bills keep the currency in the pending-share field "entrycurrency_wait",
                // while other bills use "entrycurrency".
                if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
                    entryCurrency = expenEntry.getDynamicObject("entrycurrency_wait");
                } else {
                    entryCurrency = expenEntry.getDynamicObject("entrycurrency");
                }
                Long entryId = (Long) expenEntry.getPkValue();	// 取分录原来的id
                if (Objects.equals(entryId, 0L)) {	// id 为 0 时生成新 id
                    entryId = ORM.create().genLongId(this.getView().getEntityId());
                    // Writing the generated id back onto the detail row keeps it equal to the
                    // value stored in sharewaitid_comrule. The currency sync in propertyChanged
                    // and the pruning in afterDeleteRow match rows on that value.
                    expenEntry.set("id", entryId);
                }
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowData : rowDataEntities) { // 创建多行数据
                    // Batch adds report several rows, and each one is filled at its own index.
                    int index = rowData.getRowIndex();
                    model.setValue("sharewaitseq_comrule", seq, index);
                    model.setValue("sharewaitid_comrule", entryId, index);
                    model.setValue("sharecurrency_comrule", entryCurrency, index);
                }
            }
            // Besides seq and id, each new rule row takes the expense item, cost company, dept,
            // cost center and project from the current detail row. On trip reimbursement bills
            // these fields are not read from tripentry, so the new rows get null item, company,
            // dept and cost center.
            if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
                String entityProp;
                if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
                    entityProp = "expenseentryentity_wait";
                } else if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    entityProp = "tripentry";
                } else {
                    entityProp = "expenseentryentity";
                }
                DynamicObjectCollection expenEntrys = model.getEntryEntity(entityProp);
                if (expenEntrys == null || expenEntrys.size() < 1) {
                    return;
                }
                int expenEntryIndex = model.getEntryCurrentRowIndex(entityProp);
                DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                int seq = expenEntry.getInt("seq");
                Long entryId = (Long) expenEntry.getPkValue();	// 取分录原来的id
                if (Objects.equals(entryId, 0L)) {	// id 为 0 时生成新 id
                    entryId = ORM.create().genLongId(this.getView().getEntityId());
                    expenEntry.set("id", entryId);
                }
                DynamicObject expenseitem = null;
                DynamicObject costCompany = null;
                DynamicObject costDept = null;
                DynamicObject costCenter = null;
                DynamicObject project = null;
                // Only the pending-share entry and the expense detail entry have field mappings
                // here, and their field names differ by the "_wait" suffix.
                if ("expenseentryentity_wait".equals(entityProp)) {
                    expenseitem = expenEntry.getDynamicObject("expenseitem_wait");
                    costCompany = expenEntry.getDynamicObject("entrycostcompany_wait");
                    costDept = expenEntry.getDynamicObject("entrycostdept_wait");
                    costCenter = expenEntry.getDynamicObject("std_entrycostcenter_wait");
                    project = expenEntry.getDynamicObject("std_project_wait");
                } else if ("expenseentryentity".equals(entityProp)) {
                    expenseitem = expenEntry.getDynamicObject("expenseitem");
                    costCompany = expenEntry.getDynamicObject("entrycostcompany");
                    costDept = expenEntry.getDynamicObject("entrycostdept");
                    costCenter = expenEntry.getDynamicObject("std_entrycostcenter");
                    project = expenEntry.getDynamicObject("std_project");
                }
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowData : rowDataEntities) {
                    int index = rowData.getRowIndex();
                    model.setValue("entryexpenseitem", expenseitem, index);
                    model.setValue("entrycostcompany_orgrule", costCompany, index);
                    model.setValue("entrycostdept_orgrule", costDept, index);
                    model.setValue("sharewaitseq_comrule", seq, index);
                    model.setValue("sharewaitid_comrule", entryId, index);
                    model.setValue("std_entrycostcenter_crule", costCenter, index);
                    // A null project is not written, so the rule row keeps whatever project value
                    // it already has.
                    if (project != null) {
                        model.setValue("std_project_comrule", project, index);
                    }
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        Object shareMethod = model.getValue("sharemethod");
        Object shareRule = model.getValue("sharerule");
        if (StringUtils.equals("expenseentryentity", entryName)
                && !ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
            if (StringUtils.equals("amount",
                    String.valueOf(shareMethod))
                    || StringUtils.equals("expenseitemrule",
                    String.valueOf(shareRule))) {
                DynamicObjectCollection ruleEntrys = model
                        .getEntryEntity("expenseentryentity_rule");
                if (ruleEntrys == null || ruleEntrys.size() < 1) {
                    return;
                }
                DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity");
                if (expenEntrys != null && expenEntrys.size() > 0) {
                    // For example, with detail rows A (seq 1), B (seq 2) and C (seq 3), deleting B
                    // leaves C at seq 2. Rule rows linked to C get seq 2, and rule rows linked to
                    // B are collected for deletion.
                    Map<Long, Integer> entryIdSeqMap = expenEntrys.stream()
                            .collect(Collectors.toMap(expenEntry -> ErCommonUtils.getPk(expenEntry.getPkValue()),
                                    expenEntry -> expenEntry.getInt("seq"), (v1, v2) -> v1));
                    List<Integer> needDelIndexs = Lists.newArrayListWithExpectedSize(ruleEntrys.size());
                    for (int i = 0; i < ruleEntrys.size(); i++) {
                        DynamicObject ruleEntry = ruleEntrys.get(i);
                        Long relId = ruleEntry.getLong("sharewaitid_comrule");
                        if (entryIdSeqMap.get(relId) != null) {
                            model.setValue("sharewaitseq_comrule", entryIdSeqMap.get(relId), i);
                        } else {
                            needDelIndexs.add(i);
                        }
                    }
                    // Rows are removed in one call after the loop, so the indexes gathered during
                    // iteration stay valid.
                    if (!needDelIndexs.isEmpty()) {
                        model.deleteEntryRows("expenseentryentity_rule", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
                    }
                } else {
                    // With no detail rows left, every rule row has lost its source, so the whole
                    // rule entry is cleared.
                    model.deleteEntryData("expenseentryentity_rule");
                }
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // afterBindData reads this flag so that a copied bill keeps its copied rule rows instead
        // of getting header defaults.
        this.getPageCache().put("iscopybill", "true");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Company and dept are always made required first, regardless of the rule. Defaults are
        // then filled only for pushed bills that are neither copied nor imported, that have at
        // least one rule row, and whose row 0 has neither company nor dept. This is the same
        // seeding as afterCreateNewData, but without cost center and project.
        super.afterBindData(e);
        setMustInput(true,
                new String[] {"entrycostcompany_orgrule", "entrycostdept_orgrule"});
        IDataModel model = this.getModel();
        DynamicObjectCollection ruleEntrys = this.getModel().getEntryEntity("expenseentryentity_rule");
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();// 判断是否由下推引出
        Boolean iscopybill = Boolean.FALSE;
        // Both flags are read from the page cache as strings, and a missing entry counts as false.
        if (this.getPageCache().get("iscopybill") != null) {
            iscopybill = Boolean.parseBoolean(this.getPageCache().get("iscopybill"));
        }
        boolean isImport = Boolean.FALSE;
        if (this.getPageCache().get("isImport") != null) {
            isImport = Boolean.parseBoolean(this.getPageCache().get("isImport"));
        }
        if (isImport || iscopybill || !isPush || ruleEntrys == null || ruleEntrys.size() <= 0) {
            // Every exit path removes both flags, so a copy or import mark affects only the next
            // bind and not later rebinds of the same page.
            this.getPageCache().remove("iscopybill");
            this.getPageCache().remove("isImport");
            return;
        }
        // If row 0 already carries a company or dept, for example one brought by the push, header
        // values never overwrite it.
        if (model.getValue("entrycostcompany_orgrule", 0) != null
                || model.getValue("entrycostdept_orgrule", 0) != null) {
            this.getPageCache().remove("iscopybill");
            this.getPageCache().remove("isImport");
            return;
        }
        Object shareRule = this.getModel().getValue("sharerule");
        if (StringUtils.equals("orgrule", String.valueOf(shareRule))
                || StringUtils.equals("monthrule", String.valueOf(shareRule))
                || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
            if (model.getValue("costcompany") != null) {
                Object costcompanyId = ((DynamicObject) model.getValue("costcompany"))
                        .getPkValue();
                model.setValue("entrycostcompany_orgrule", costcompanyId, 0);
            }
            if (model.getValue("costdept") != null) {
                Object costdeptId = ((DynamicObject) model.getValue("costdept")).getPkValue();
                model.setValue("entrycostdept_orgrule", costdeptId, 0);
            }
        }
        if (StringUtils.equals("monthrule", String.valueOf(shareRule))
                || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
            model.setValue("entrymonth_monthrule", model.getValue("bizdate"), 0);
        }
        this.getPageCache().remove("iscopybill");
        this.getPageCache().remove("isImport");
    }

    /**
     * Runs only on bills that are not trip reimbursement bills and that have an "entryexpenseitem"
     * property. A null dept clears the row's expense item. Otherwise er_expenseitemedit is queried
     * for a record with the row's item id that also passes the item filter for the entity, company
     * and dept, or that is among the upstream bill's item ids. If nothing matches, the item is
     * cleared.
     */
    protected void checkShareExpenseItem(DynamicObject costDept, int rowIndex) {
        if (!ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
            IDataEntityProperty shareExpItemProperty = this.getModel().getProperty("entryexpenseitem");
            if (shareExpItemProperty == null) {
                return;
            }
            Long shareExpItemId = ErCommonUtils
                    .getPk(this.getModel().getValue("entryexpenseitem", rowIndex));
            Long costDeptId = ErCommonUtils.getPk(costDept);
            if (costDeptId == null) {
                this.getModel().setValue("entryexpenseitem", null, rowIndex);
                return;
            }
            QFilter qFilter = new QFilter("id", "=", shareExpItemId);
            Long costCompany = ErCommonUtils
                    .getPk(this.getModel().getValue("entrycostcompany_orgrule", rowIndex));
            String entityId = this.getView().getEntityId();
            List<Long> upBillExpitemIds = null;
            // Only bills that are not share bills add upstream expense items. Share bills instead
            // filter by the source bill type.
            if (!ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
                upBillExpitemIds = ExpenseItemServiceHelper.getUpBillExpItemId(this.getModel().getDataEntity(true));
            } else {
                // 单据分摊不取上游单据的费用项目，按来源单据类型过滤
                DynamicObjectCollection dynamicObjectCollection = this.getModel()
                        .getEntryEntity("expenseentryentity_wait");
                // Takes srcbilltype from header row 0 only when pending-share rows exist.
                // Otherwise the bill's own entity id is kept for the filter.
                if (!dynamicObjectCollection.isEmpty()) {
                    entityId = (String) this.getModel().getValue("srcbilltype", 0);
                }
            }
            QFilter itemFilter = ExpenseItemServiceHelper.getExpItemFiltersExcludeBizitemAndProjecttype(entityId, costCompany, costDeptId, true);
            if (upBillExpitemIds != null && upBillExpitemIds.size() > 0) {
                // Items from upstream bills also pass, alongside the company and dept item filters.
                itemFilter = itemFilter.or("id", "in", upBillExpitemIds);
            }
            // The combined filter reads as id equals the row item AND (company and dept item
            // filter OR id in upstream ids).
            qFilter = qFilter.and(itemFilter);
            if (!QueryServiceHelper.exists("er_expenseitemedit", new QFilter[] {qFilter})) {
                this.getModel().setValue("entryexpenseitem", null, rowIndex);
            }
        }
    }

    protected void checkBdProject(DynamicObject costcompany, int rowIndex) {
        // Rows without a project need no check, so the method returns before any query.
        Long bdProjectId = ErCommonUtils
                .getPk(this.getModel().getValue("std_project_comrule", rowIndex));
        if (bdProjectId == null) {
            return;
        }
        Long costcompanyId = ErCommonUtils.getPk(costcompany);
        // A company removed from the row also removes the project, since no company scope is left
        // to check it against.
        if (costcompanyId == null) {
            this.getModel().setValue("std_project_comrule", null, rowIndex);
            return;
        }
        if (costcompany != null) {
            // The base-data filter limits bd_project to records visible to the row's company.
            // Combined with the id condition, it tells whether the current project is still usable
            // there, and the project is cleared if not.
            QFilter bdProjectFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", costcompanyId);
            QFilter[] bdProjectAndQFilter = new QFilter[] {bdProjectFilter, QFilter.of("id=?", bdProjectId)};
            boolean bdProjectExists = QueryServiceHelper.exists("bd_project",
                    bdProjectAndQFilter);
            if (!bdProjectExists) {
                this.getModel().setValue("std_project_comrule", null, rowIndex);
            }
        }

    }

    // 差旅报销单不设置必录
    private void setMustInput(boolean result, String... controlIds) {
        if (!ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
            // Controls are looked up by key as field editors, and keys with no control on the form
            // are skipped without error.
            FieldEdit[] controls = Arrays.stream(controlIds).map(this::getControl).toArray(FieldEdit[]::new);
            for (FieldEdit control : controls) {
                if (control != null) {
                    control.setMustInput(result);
                }
            }
        }
    }
}
