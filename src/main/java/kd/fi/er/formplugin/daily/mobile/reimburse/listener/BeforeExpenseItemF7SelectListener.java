/*
 * Narrows the expense-item picker that opens from one of six expense-item fields on
 * reimbursement-type forms. When a picker opens, it reads the cost department and company that
 * apply to the field and row. On a mobile view with the tree-view setting on, it cancels the
 * standard picker and opens a floating mobile list instead. Otherwise it builds one QFilter from
 * the cost department's related items and narrows it further by invoice type and goods name, and
 * by project type. A business item with fee-standard types replaces the filters instead, and
 * upstream-bill items are let through as well.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemRangeImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class BeforeExpenseItemF7SelectListener implements BeforeF7SelectListener {


    private static Log log = LogFactory.getLog(BeforeExpenseItemF7SelectListener.class);

    /**
     * The key is compared only with "travelcostdept"; with that value, trip reimburse bills filter
     * by the cost department of the trip row instead.
     */
    public BeforeExpenseItemF7SelectListener(IFormView view, String number, String costDeptKey) {
        this.view = view;
        this.number = number;
        this.entryCostDeptKey = costDeptKey;
    }

    private IFormView view;
    /**
     * Passed as formIdSign to the mobile list and to getRelExpItemsFilter; "er_billingpool" also
     * turns on the project-type filter.
     */
    private String number = null;
    private String entryCostDeptKey;
    /**
     * Overwritten by getCostOrgIDByView on every picker open, before the non-mobile branch reads
     * it.
     */
    private Long costDeptPkId;

    private void setCostDeptPkId(Long costDeptPkId) {
        this.costDeptPkId = costDeptPkId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        // Any other field opens its picker unchanged; "tripexpenseitem" alone is matched ignoring
        // case.
        if ("expenseitem".equals(propName) || "tripexpenseitem".equalsIgnoreCase(propName)
                || "headexpenseitem".equals(propName) || "travelexpenseitem".equals(propName) || "entryexpenseitem".equals(propName)
                || "entrytravelexpenseitem".equals(propName)) {
            // Must run before the filters are built, because it also sets costDeptPkId, which the
            // fallback branch below reads.
            Map<String, Long> costorgMap = getCostOrgIDByView(view, propName, event.getRow());
            if (view instanceof IMobileView && ErStdConfig.getBoolean("mobile_expenseitem_treeview")) {//移动端
                // Cancelling stops the standard F7 so that only the mobile list form is shown.
                event.setCancel(true);
                MobileFormShowParameter para = new MobileFormShowParameter();
                para.setFormId("er_expenseitem_mobilelist");
                para.getOpenStyle().setShowType(ShowType.Floating);
                para.setCustomParam("entityId", "er_expenseitemedit");
                para.setCustomParam("formIdSign", number);
                para.setCustomParam("costOrgId", costorgMap.get("costDeptId"));
                para.setCustomParam("costcompanyId", costorgMap.get("costCompanyId"));
                // The header company is cast and its primary key read with no null check, so this
                // path needs a company to be set.
                DynamicObject company = (DynamicObject) view.getModel().getValue("company");
                List<String> empCltList = SystemParamterUtil.getEmpCltBillList((Long) company.getPkValue());
                List<String> deptCltList = SystemParamterUtil.getDeptCltBillList((Long) company.getPkValue());
                // 员工/部门管控单据集合中是否不包含 "2"
                boolean empNotContainsTrip = !empCltList.contains("2");
                boolean deptNotContainsTrip = !deptCltList.contains("2");
                para.setCustomParam("empNotContainsTrip", empNotContainsTrip);
                para.setCustomParam("deptNotContainsTrip", deptNotContainsTrip);
                CloseCallBack closeCallBack = new CloseCallBack();
                // Keyed by the opening property name, so the close callback can tell which of the
                // six fields the selection belongs to.
                closeCallBack.setControlKey(event.getProperty().getName());
                para.setCloseCallBack(closeCallBack);
                view.showForm(para);
            } else {
                // Cast without a check; the filter lists on this parameter are edited in place
                // below.
                ListShowParameter cardF7Param = (ListShowParameter) event.getFormShowParameter();
                QFilter treeFilter = null;
                Long enrtryCostDept = null;
                //差旅报销单按行程的费用承担部门过滤，否则按当前费用承担部门过滤
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())
                        && StringUtils.equals("travelcostdept", entryCostDeptKey)
                        && view.getModel().getProperty("stdbilltype") != null
                        && StringUtils.equals(((DynamicObject) view.getModel().getValue("stdbilltype")).getString("number"), "er_tripreimbursebill_BT_S")
                        && (enrtryCostDept = costorgMap.get("costDeptId")) != null) {
                    // The same department value is used in both branches; they differ only in
                    // where it comes from (the trip row here, the field in costDeptPkId
                    // otherwise).
                    treeFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(number, enrtryCostDept);
                } else {
                    treeFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(number, costDeptPkId);
                }

                //按业务事项的费用标准类型过滤费用项目
                boolean bizFilter = filterByBizItem(view, event);

                // 按发票类型和商品名称过滤费用项目
                QFilter qFilterByGoodName = filterByInvoiceGoodName(view, propName, event.getRow());
                if (qFilterByGoodName != null) {
                    treeFilter = treeFilter.and(qFilterByGoodName);
                }

                //存在项目类型时，按项目类型关联的费用项目筛选
                QFilter qFilterByProjecttype = filterByProjecttype(view, propName);
                if (qFilterByProjecttype != null) {
                    treeFilter = treeFilter.and(qFilterByProjecttype);
                }

                // On this path treeFilter is added on top of the fee-standard number filter, and
                // the upstream-item union and the leaf-only rule are skipped.
                if (bizFilter) {
                    cardF7Param.getTreeFilterParameter().getQFilters().add(treeFilter);
                    cardF7Param.getListFilterParameter().getQFilters().add(treeFilter);
                    return;
                }

                List<Long> expenseItemId = getUpBillExpItemId(view);
                if (expenseItemId != null) {
                    // QFilter.or adds to treeFilter itself (and returns it), so treeFilter also
                    // lets the upstream-bill items through.
                    treeFilter.or(new QFilter("id", "in", expenseItemId));
                }
                cardF7Param.getListFilterParameter().getQFilters().add(treeFilter);
                // Leaf-only applies to the list alone, so the tree can still show group nodes.
                cardF7Param.getListFilterParameter().getQFilters().add(QFilter.of("isleaf=?", true));

                List<QFilter> treeQFilterList = new ArrayList<>(1);
                treeQFilterList.add(treeFilter);
                // A serialized copy of the same filter is also passed as a custom parameter
                // alongside the tree filter list.
                cardF7Param.setCustomParam("treeFilter", treeFilter.toSerializedString());
                // setQFilters replaces any tree filters already on the parameter with this single
                // one.
                cardF7Param.getTreeFilterParameter().setQFilters(treeQFilterList);
            }
        }
    }

    /**
     * Returns an empty list unless one of the two checks below applies; when both apply, the
     * second result replaces the first.
     */
    private static List<Long> getUpBillExpItemId(IFormView view) {
        // 参照上游单据过滤
        List<Long> result = new ArrayList<>();
        IDataModel model = view.getModel();
        // A non-bill form opened from a parent page reads the parent's model, since the bill data
        // lives there.
        if (!isPCBill(view) && StringUtils.isNotBlank(view.getFormShowParameter().getParentPageId())) {
            // 非PC单据时取父页面的模型
            model = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel();
        }
        // Only models that carry both write-off fields are treated as referencing an upstream
        // bill.
        if (model.getProperty("writeoffapply") != null && model.getProperty("writeoffmoney") != null) {
            result = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        }

        String billType = (model.getDataEntity(true)).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isShareBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType)) {
            result = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        }

        return result;
    }

    /**
     * Maps the field name to the cost department and company fields it belongs with, for the given
     * row, and stores the department in costDeptPkId as a side effect.
     */
    private Map<String, Long> getCostOrgIDByView(IFormView view, String propName, int rowIndex) {

        IDataModel model = view.getModel();
        // Replaced in every branch; the 0L start values are never returned.
        Long costDeptId = 0L;
        Long costCompanyId = 0L;
        if ("headexpenseitem".equals(propName)) {
            costDeptId = ErCommonUtils.getPk(model.getDataEntity().getDynamicObject("costdept"));
            costCompanyId = ErCommonUtils.getPk(model.getDataEntity().getDynamicObject("costcompany"));

        } else if ("travelexpenseitem".equals(propName) || "entrytravelexpenseitem".equals(propName)) {
            if (isPCBill(view)) {
                // On a bill form the travel fields sit in a sub-entry, so they are read from row
                // rowIndex under parent row 0.
                costDeptId = ErCommonUtils.getPk(model.getValue("travelcostdept", rowIndex, 0));
                costCompanyId = ErCommonUtils.getPk(model.getValue("travelcostcompany", rowIndex, 0));
            } else {
                costDeptId = ErCommonUtils.getPk(model.getValue("travelcostdept", rowIndex));
                costCompanyId = ErCommonUtils.getPk(model.getValue("travelcostcompany", rowIndex));
            }
        } else if ("entryexpenseitem".equals(propName)) {
            // "entryexpenseitem" reads the _orgrule variants of the cost department and company.
            costDeptId = ErCommonUtils.getPk(model.getValue("entrycostdept_orgrule", rowIndex));
            costCompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany_orgrule", rowIndex));
        } else {
            // Reached by "expenseitem" and "tripexpenseitem".
            costDeptId = ErCommonUtils.getPk(model.getValue("entrycostdept", rowIndex));
            costCompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany", rowIndex));
        }
        setCostDeptPkId(costDeptId);
        Map<String, Long> costorgMap = new HashMap<>();
        costorgMap.put("costDeptId", costDeptId);
        costorgMap.put("costCompanyId", costCompanyId);
        return costorgMap;
    }

    /**
     * True only when the form config's model type is "bill", ignoring case; isPCBill treats every
     * other model type as mobile.
     */
    private static boolean isPCBill(IFormView view) {
        String modelType = view.getFormShowParameter().getFormConfig().getModelType();
        return modelType.equalsIgnoreCase("bill");
    }

    // 按发票类型和商品名称过滤费用项目
    private QFilter filterByInvoiceGoodName(IFormView view, String propertyName, int index) {
        // The filter applies only to the "expenseitem" field; every other field returns null, and
        // null adds no restriction.
        if (!"expenseitem".equals(propertyName)) {
            return null;
        }
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        String bills = ErStdConfig.get("ext.exprangelimitentities");

        // Splits on commas without trimming, e.g. "a,b" gives {a, b} but "a, b" gives {a, " b"}; a
        // blank setting gives an empty set.
        Set<String> entityNames = StringUtils.isBlank(bills) ?
                Collections.emptySet() :
                Arrays.stream(bills.split(",")).collect(Collectors.toSet());
        //1、只有报销单据才进行费用范围限制控制
        //2、只限制报销单据及其他扩展实体
        if (!ErEntityTypeUtils.isPublicReimburseBillShare(entityName) &&
                !ErEntityTypeUtils.isDailyReimburseBillShare(entityName) &&
                !ErEntityTypeUtils.isDailyOrPubReimBill(entityName) &&
                !entityNames.contains(entityName)) {
            return null;
        }

        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        boolean enable = SystemParamterUtil.isEnableExpItemFilterByInvoice(companyId);
        // Both the company-level setting and an expenseitem control on the view are needed.
        if (!enable || view.getControl("expenseitem") == null) {
            return null;
        }

        Object invoiceType = model.getValue("invoicetypeitem", index);
        // 单据上可能没有商品名称字段
        boolean hasProperty = model.getProperty("expensegoodsname") != null;
        // A form without the goods-name field uses "", so only the invoice type can narrow the
        // range.
        String goodName = hasProperty ? (String) model.getValue("expensegoodsname", index) : "";
        // With neither value set on the row there is nothing to match, so no filter is added.
        if (invoiceType == null && StringUtils.isBlank(goodName)) {
            return null;
        }

        MappingItemRangeImpl.ExpRangeFactor factor = new MappingItemRangeImpl.ExpRangeFactor(
                invoiceType == null ? "" : invoiceType.toString(), goodName);

        MappingItemRangeImpl impl = new MappingItemRangeImpl(MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, factor, model.getDataEntity());

        Set<Long> ids = impl.getItemIds();
        // A null id set means no filter; an empty set yields an id filter that matches nothing.
        if (ids != null) {
            return new QFilter("id", "in", ids);
        }
        return null;
    }

    /**
     * Restricts items to those listed in the project type's entry rows; this needs a projecttype
     * field and either the "expenseitem" field or the "er_billingpool" form.
     */
    private QFilter filterByProjecttype(IFormView view, String propertyName) {
        IDataEntityProperty property = view.getModel().getProperty("projecttype");
        if (("expenseitem".equals(propertyName) || "er_billingpool".equals(number)) && property != null) {
            //取项目类型分录中关联的费用项目ID集合
            DynamicObject projecttype = (DynamicObject) view.getModel().getValue("projecttype");
            if (projecttype != null) {
                List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity").stream().map(entry -> entry.getLong("expenseitem.id")).collect(Collectors.toList());
                // A project type with no entry rows places no restriction on the items.
                if (!numbers.isEmpty()) {
                    return new QFilter("id", "in", numbers);
                }
            }
        }
        return null;
    }

    //按业务事项的费用标准类型过滤费用项目
    private boolean filterByBizItem(IFormView view, BeforeF7SelectEvent event) {
        IDataModel model = view.getModel();
        if (model.getProperty("bizitem") == null)
            return false;

        DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");

        Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(bizItem);
        if (nums.isEmpty()) {
            return false;
        }
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        QFilter basedDataQFilter = getBasedDataQFilter(qFilters);
        // Falls back to the base-data filter of er_expenseitemedit for the row's entrycostcompany
        // when none of the existing filters carries the control strategy.
        if (basedDataQFilter == null) {
            basedDataQFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", ErCommonUtils.getPk(model.getValue("entrycostcompany", event.getRow())));
        }
        // The control-strategy filter is saved first because clear() drops it; it is then added
        // back to the list only, after the tree has copied the number filter.
        formShowParameter.getListFilterParameter().getQFilters().clear();
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", nums));
        formShowParameter.getTreeFilterParameter().getQFilters().clear();
        formShowParameter.getTreeFilterParameter().getQFilters().addAll(formShowParameter.getListFilterParameter().getQFilters());
        if (basedDataQFilter != null) {
            formShowParameter.getListFilterParameter().getQFilters().add(basedDataQFilter);
        }
        return true;
    }

    /**
     * Returns the first filter on property "ctrlstrategy"; when none is found it logs every
     * filter's text and returns null.
     */
    private QFilter getBasedDataQFilter(List<QFilter> qFilters) {
        for (int i = 0; i < qFilters.size(); i++) {
            if ("ctrlstrategy".equals(qFilters.get(i).getProperty())) {
                return qFilters.get(i);
            }
        }
        StringBuilder sb = new StringBuilder().append("match_ctrlstrategy_fail:qfilters:");
        qFilters.forEach(qf -> sb.append(qf.toString()).append(";"));
        log.info(sb.toString());
        return null;
    }

    @Deprecated
    public QFilter getExpenseItemTreeFilter() {

        // Always returns a filter whose condition holds for every row.
        return new QFilter("1", "=", 1);
    }

    @Deprecated
    public static List<String> exceptRelExpItems(Long costDeptId) {
        // Always returns a new empty list, whatever costDeptId is.
        return new ArrayList<>();
    }

    @Deprecated
    public BeforeExpenseItemF7SelectListener(IFormView view, String number, Long costDeptId) {
        this.view = view;
        this.number = number;
        this.costDeptPkId = costDeptId;
    }

    @Deprecated
    public List<Long> getUpExpenseitemId(IDataModel model, boolean isCurrentView) {
        // Always returns a new empty list, whatever model and isCurrentView are.
        return new ArrayList<>();
    }
}
