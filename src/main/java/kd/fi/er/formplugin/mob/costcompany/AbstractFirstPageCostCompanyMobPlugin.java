/*
 * Keeps a mobile expense bill's head cost department and cost company in step with its expense
 * entry rows, and checks these fields before submit. The head company sets a show type in
 * expensesassumeshowtypes when data is created, loaded or bound. The bill's cost-org show type
 * ("1", "2" or "3") then decides how propertyChanged copies head values into the rows.
 * afterDeleteRow copies the new first row back to the head. Submit validation checks either the
 * head or every row. Subclasses supply checkExpenseItem and the expense entry name used
 * throughout.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFirstPageCostCompanyMobPlugin extends AbstractBillPlugIn implements ICostCompanyProp {

    /**
     * Maps each head cost field to its entry counterpart; propertyChanged syncs only keys found
     * here, so only costdept and costcompany are pushed down to the rows.
     */
    private static final Map<String, String> entryKeyByHeads = new HashMap<>();

    static {
        entryKeyByHeads.put("costdept", "entrycostdept");
        entryKeyByHeads.put("costcompany", "entrycostcompany");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册费用承担部门、费用承担公司及成本中心的过滤事件
        setCostDeptF7Filter();
        // The cost company filter depends on costdept and company already holding values at
        // registration, so it is attached only when both are set by then.
        setCostCompanyF7Filter();
        costCenterF7Filter();
    }

    private void costCenterF7Filter() {
        BasedataEdit costCenterF7 = getControl("std_costcenter");
        BasedataEdit entryCostCenterF7 = getControl("std_entrycostcenter");
        // One listener instance, built from the view, serves both the head and the entry cost
        // center controls; either control may be absent and is then skipped.
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(getView());
        if (costCenterF7 != null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    protected void setCostDeptF7Filter() {
        BasedataEdit costDeptF7 = getControl("costdept");
        if (costDeptF7 != null) {
            // The listener receives the model itself rather than fixed keys.
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }

    }

    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = getControl("costcompany");
        Object costDept = getModel().getValue("costdept");
        Object company = getModel().getValue("company");
        if (costCompanyF7 != null && costDept != null && company != null) {
            // The primary keys are read once here, so the filter keeps these ids even if costdept
            // or company change after registration.
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(
                    ErCommonUtils.getPk(costDept),
                    ErCommonUtils.getPk(company)
            );
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        boolean dataChanged = this.getModel().getDataChanged();
        // Called before the saved dirty flag is restored, so the setValue inside it does not leave
        // the bill marked as modified.
        setCostCompanyShowType();
        //后续有修改数据的操作，此处必须保留原数据的修改状态，因为该afterBindData后续有修改数据的操作，该操作执行后，单据会更新为已修改状态
        this.getModel().setDataChanged(dataChanged);
        ErCostCenterUtil.dealCostCenter(this.getView());
        // Runs after dealCostCenter, so any visibility set here is applied last.
        costCenterShowRule();
    }

    private void costCenterShowRule() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object company = model.getValue("company");
        // company字段可能为空，此时取父页面的company
        if (company == null) {
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                company = parentView.getModel().getValue("company");
            }
        }
        // Without a company on either this page or the parent page, no cost center visibility is
        // changed.
        Long companyPk = ErCommonUtils.getPk(company);
        if (companyPk == null) {
            return;
        }
        int expenseAssumeShowTypes = ErCommonUtils.getExpenseAssumeShowTypes(companyPk);
        String costOrgUseMode = ErCommonUtils.getCostOrgUseMode(companyPk);
        // A cost-org use mode of "0" leaves every cost center field as it is.
        if (costOrgUseMode.equals("0")) {
            return;
        }
        // Each mapping key is either "head" or an entry control key, and item3 is the cost center
        // field that key controls.
        Iterator<Map.Entry<String, ThreeTuple<String, String, String>>> iterator = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ThreeTuple<String, String, String>> next = iterator.next();
            String key = next.getKey();
            ThreeTuple<String, String, String> itemMapping = next.getValue();
            // Show type 1 hides the cost center column of every mapped card entry at row 0, while
            // show type 2 hides only the head field; for example, under type 2 the entry cost
            // center stays visible.
            if (expenseAssumeShowTypes == 1) {
                CardEntry cardEntry = getControl(key);
                if (cardEntry != null) {
                    cardEntry.setChildVisible(false, 0, itemMapping.item3);
                }
            }
            if (expenseAssumeShowTypes == 2 && key.equals("head")) {
                view.setVisible(false, itemMapping.item3);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setCostCompanyShowType();
    }

    @Override
    public void afterLoadData(EventObject e) {
        setCostCompanyShowType();
    }

    /**
     * 根据申请人公司，设置费用承担显示类型
     */
    private void setCostCompanyShowType(DynamicObject company) {
        // A missing company shows the error and leaves expensesassumeshowtypes unchanged. This
        // path also runs on create, load and bind, so a bill with no company shows the notice then
        // too.
        if (company == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先填写申请人公司。", "AbstractFirstPageCostCompanyMobPlugin_1",
                "fi-er-formplugin", new Object[0]));
            return;
        }
        // The primary key is cast to Long, so a company whose key is of another type fails here.
        int costCompanyshowType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
        this.getModel().setValue("expensesassumeshowtypes", costCompanyshowType);
    }

    /**
     * 根据申请人公司，设置费用承担显示类型
     */
    private void setCostCompanyShowType() {
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        setCostCompanyShowType(company);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        // The show type is read from the bill on each change, so the sync rule follows the current
        // bill rather than a cached value.
        String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
        // Only the first change in the change set is considered, both for the value and for the
        // row index below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String entrycost_property = entryKeyByHeads.get(name);
        if (entrycost_property != null) {
            // A head cost field may not be cleared. The old value is written back and this pass
            // stops there, so the entry fields are left as they are.
            if (newValue == null) {
                model.setValue(name, e.getChangeSet()[0].getOldValue());
                return;
            }
            DynamicObject newCostDO = (DynamicObject) newValue;
            // The primary key is read as a Long, so the entry fields receive an id, not the
            // object.
            Object newValueId = (newCostDO == null) ? newCostDO : (Long) newCostDO.getPkValue();
            int entryRowCount = model.getEntryRowCount(getExpenseEntryName());
            // 表头值同步到分录
            if (StringUtils.equals(costCompanyshowType, "1")) {
                for (int i = 0; i < entryRowCount; i++) {
                    model.setValue(entrycost_property, newValueId, i);
                }
            } else {
                if (StringUtils.equals(costCompanyshowType, "2")) {
                    if (entryRowCount > 0) {
                        model.setValue(entrycost_property, newValueId, 0);
                    }
                } else if (StringUtils.equals(costCompanyshowType, "3")) {
                    if (StringUtils.equals("costcompany", name)) {
                        for (int i = 0; i < entryRowCount; i++) {
                            model.setValue("entrycostcompany", newValueId, i);
                        }
                    }
                }
            }
        } else if (StringUtils.equals(name, "company")) {
            // A company change recomputes the show type; clearing the company leads to the error
            // notification instead.
            setCostCompanyShowType((DynamicObject) newValue);
        }

        // This check runs whatever branch ran above; the subclass receives the new department and
        // the row that changed.
        if ("entrycostdept".equals(name)) {
            checkExpenseItem((DynamicObject) e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getRowIndex());
        }
    }

    /**
     * Subclasses check the row's expense item against the newly chosen cost department.
     */
    protected abstract void checkExpenseItem(DynamicObject costDept, int rowIndex);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        StringBuilder sb = new StringBuilder();

        // Only the Submit operation with key "submit" is validated; any other operation passes
        // straight through.
        if ((source instanceof Submit) && ((Submit) source).getOperateKey().equals("submit")) {

            IDataModel model = this.getModel();
            DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
            String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
            boolean costCenterMode = ErCostCenterUtil.checkCompanyMode(this.getView());
            // Show type "1" validates the head fields only; any other type, including an empty
            // one, validates each expense row.
            if (StringUtils.equals(costCompanyshowType, "1")) {  // 整单

                Object costDept = this.getModel().getValue("costdept");
                Object costCompany = this.getModel().getValue("costcompany");

                if (costDept == null) {
                    sb.append(ResManager.loadKDString("请填写\"费用承担部门\";", "AbstractFirstPageCostCompanyMobPlugin_6",
                        "fi-er-formplugin", new Object[0]));
                }
                if (costCompany == null) {
                    sb.append(ResManager.loadKDString("请填写\"费用承担公司\";", "AbstractFirstPageCostCompanyMobPlugin_7",
                        "fi-er-formplugin", new Object[0]));
                }
                // Cost center is required only in cost-center mode and only if the bill type
                // defines the head cost center field.
                if (costCenterMode) {
                    ThreeTuple<String, String, String> head = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get("head");
                    String item3 = head.item3;
                    IDataEntityProperty std_costcenterDT = properties.get(item3);
                    if (std_costcenterDT != null) {
                        if (model.getValue(item3) == null) {
                            sb.append(ResManager.loadKDString("请填写\"成本中心\";", "AbstractFirstPageCostCompanyMobPlugin_8",
                                "fi-er-formplugin", new Object[0]));
                        }
                    }
                }
            } else {  //按分录校验

                // With zero expense rows the loop adds nothing, so submit is not blocked by entry
                // checks.
                int entryRowCount = this.getModel().getEntryRowCount(getExpenseEntryName());
                ThreeTuple<String, String, String> costCenterMapping = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(getExpenseEntryName());

                for (int i = 0; i < entryRowCount; i++) {
                    Object costDept = this.getModel().getValue("entrycostdept", i);
                    Object costCompany = this.getModel().getValue("entrycostcompany", i);
                    if (costDept == null) {
                        // Rows are reported one-based: index 0 appears as row 1.
                        sb.append(String.format(ResManager.loadKDString("请填写分录第%d行上的“%s”字段;", "AbstractFirstPageCostCompanyMobPlugin_0",
                                "fi-er-formplugin", new Object[0]), i + 1,
                            ResManager.loadKDString("费用承担部门", "AbstractFirstPageCostCompanyMobPlugin_4",
                                "fi-er-formplugin", new Object[0])));
                    }
                    if (costCompany == null) {
                        sb.append(String.format(ResManager.loadKDString("请填写分录第%d行上的“%s”字段;", "AbstractFirstPageCostCompanyMobPlugin_0",
                                "fi-er-formplugin", new Object[0]), i + 1,
                            ResManager.loadKDString("费用承担公司", "AbstractFirstPageCostCompanyMobPlugin_5",
                                "fi-er-formplugin", new Object[0])));
                    }
                    // The row's cost center is checked only when the expense entry exists and its
                    // row type defines the mapped cost center field.
                    if (costCenterMode) {
                        ThreeTuple<String, String, String> expenseMapping = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(getExpenseEntryName());
                        IDataEntityProperty expenseEntryDT = properties.get(getExpenseEntryName());
                        if (expenseEntryDT != null) {
                            EntryProp expenseEntryPropDT = (EntryProp) expenseEntryDT;
                            DataEntityPropertyCollection expenseEntryPropProperties = expenseEntryPropDT.getDynamicCollectionItemPropertyType().getProperties();
                            IDataEntityProperty entryCostCenterDT = expenseEntryPropProperties.get(expenseMapping.item3);
                            if (entryCostCenterDT != null) {
                                if (this.getModel().getValue(expenseMapping.item3, i) == null) {
                                    sb.append(String.format(ResManager.loadKDString("请填写分录第%d行上的“%s”字段;", "AbstractFirstPageCostCompanyMobPlugin_0",
                                            "fi-er-formplugin", new Object[0]),
                                        i + 1,
                                        ResManager.loadKDString("成本中心", "AbstractFirstPageCostCompanyMobPlugin_9",
                                            "fi-er-formplugin", new Object[0]
                                        )));
                                }
                            }
                        }
                    }

                }
            }
            if (sb.length() > 0) {
                // Every message ends with ";", which acts as a separator; the final one is cut
                // off. For example, two missing fields give "A;B".
                String msg = sb.substring(0, sb.length() - 1);
                // Cancelling stops the submit, and the collected list is shown in one
                // notification.
                args.setCancel(true);
                this.getView().showErrorNotification(msg
                );
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Deletions in other entries leave the head untouched.
        if (getExpenseEntryName().equals(entryName)) {
            int[] rowIndexs = e.getRowIndexs();
            for (int row : rowIndexs) {
                // Only the deletion of the first row triggers this refresh; the method returns
                // after it, and nothing happens if row 0 was not among the deleted rows.
                if (row == 0) {
                    int count = getModel().getEntryRowCount(getExpenseEntryName());
                    // The row now at index 0 is the one that moved up; if no rows remain, the head
                    // keeps its values.
                    if (count > 0) {
                        Object costDept = getModel().getValue("entrycostdept", 0);
                        Object costCompany = getModel().getValue("entrycostcompany", 0);
                        if (costDept != null && costCompany != null) {
                            String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                            // The head takes the first row's department and company only when both
                            // are filled and the show type is "2" or "3".
                            if (StringUtils.equalsAny(costCompanyshowType, "2", "3")) {
                                // costdept is written in init mode, and the view is then refreshed
                                // explicitly so the control shows the new value.
                                getModel().beginInit();
                                getModel().setValue("costdept", ((DynamicObject) costDept).getPkValue());
                                getModel().endInit();
                                getView().updateView("costdept");
                                // costcompany is set outside init mode, so propertyChanged can
                                // sync it again: under "2" it rewrites row 0, under "3" every row.
                                getModel().setValue("costcompany", ((DynamicObject) costCompany).getPkValue());
                            }
                        }

                        Object costCenter = null;
                        // std_entrycostcenter is preferred; entrycostcenter is read only when the
                        // first is absent and the second exists.
                        if (getModel().getProperty("std_entrycostcenter") == null) {
                            if (getModel().getProperty("entrycostcenter") != null) {
                                costCenter = getModel().getValue("entrycostcenter", 0);
                            }
                        } else {
                            costCenter = getModel().getValue("std_entrycostcenter", 0);
                        }
                        if (costCenter != null) {
                            // The head cost center is updated whatever the show type, but only
                            // from a non-empty value.
                            getModel().setValue("std_costcenter", costCenter);
                        }
                    }
                    return;
                }
            }
        }
    }
}
