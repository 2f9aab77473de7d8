/*
 * Drives the mobile list of daily reimbursement bills, split into an in-progress tab and a
 * completed tab by bill status code, and reroutes opening, adding and copying bills through custom
 * forms. The same list also serves as a drill-down from the employee amount query: when the custom
 * param formid equals er_employee_amt_query_mb, isEmployeeAmount returns non-null. In that mode
 * the tab bar is hidden, the parent's default data setup is skipped, and setFilter only checks
 * whether any bill matches to choose between the list and the empty-page view. The static tab
 * definitions are handed to the parent through the constructor.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ErDailyReimburseBillListPlugin extends CoreBaseBillListNew implements ClickListener, TabSelectListener {
    /**
     * Instance logger; nothing in this class writes to it.
     */
    private Log logger = LogFactory.getLog(ErDailyReimburseBillListPlugin.class);

    // 报销中
    private static final List<String> doingStateList;
    // 已完成
    private static final List<String> didStateList;

    /**
     * Pairs the tab key "doingtab" with the status codes that tab shows and its localized caption.
     */
    private static final MobileListStateInfo doingStateInfo;
    private static final MobileListStateInfo didStateInfo;

    /**
     * Built once in the static block and shared by every instance through the constructor, so tab
     * order here is doingtab then didtab.
     */
    private static final List<MobileListStateInfo> stateInfoList;

    static {
        doingStateList = Collections.unmodifiableList(Lists.newArrayList(new String[]{
                "A",
                "B",
                "C",
                "D",
                "E1",
                "F"}));
        didStateList = Collections.unmodifiableList(Lists.newArrayList(new String[]{
                "E2",
                "G",
                "H",
                "I"}));
        // Static helper methods can be called here even though they are declared further down,
        // because they need no instance state.
        doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang(getAuditMsg(), "ErDailyReimburseBillListPlugin_2", "fi-er-formplugin"));
        didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "ErDailyReimburseBillListPlugin_3", "fi-er-formplugin"));
        stateInfoList = Lists.newArrayListWithExpectedSize(2);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }


    public ErDailyReimburseBillListPlugin() {
        super(stateInfoList);
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        String billName = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
        MobileListShowParameter mobListShowParameter = (MobileListShowParameter)this.getView().getFormShowParameter();
        String billFormId = mobListShowParameter.getBillFormId();
        // The item key is lowercased first, so "ADD_REIMBURSE" or "Add_Reimburse" also matches.
        if (e.getItemKey().toLowerCase().equals("add_reimburse")) {
             MobileBillShowParameter showParameter = new MobileBillShowParameter();
            // The mobile bill form id is the list's bill form id plus "_mob", so a list bound to a
            // given bill opens "<bill>_mob". The same id keys the close callback, letting the
            // close handler tell which form returned.
            String formId = billFormId + "_mob";
            showParameter.setFormId(formId);
            // The new bill reuses the list's own caption, taken from the list view's form config.
            showParameter.setCaption(billName);
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            ShowType showType = (ShowType)ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setAppId("18X6P1ZSXS44");
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A missing app id is defaulted to "exp" before any later lookups, and setFilter repeats
        // the guard in case it runs first.
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            getView().getFormShowParameter().setAppId("exp");
        }
        Object expenseitemid = isEmployeeAmount();
        // In the amount-query drill-down, the parent's default new-data setup is skipped entirely.
        if (expenseitemid != null) {
            return;
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            getView().getFormShowParameter().setAppId("exp");
        }
        Object expenseitemid = isEmployeeAmount();
        if (expenseitemid != null) {
            // Copies the incoming filters plus the special data-permission filter into a new list.
            // The event's own filter list is left untouched, and the copy is used only for the
            // existence check in hasDate.
            List<QFilter> qfList = Lists.newArrayList();
            qfList.addAll(e.getQFilters());
            qfList.add(e.getSpecialDataPermQFilter());
            hasDate(qfList);
            // When amounttype is "1", the special data-permission filter is removed, so the list
            // shows rows that permission filter would otherwise hide.
            if (isPersonalAmountQuery()) {
                e.setSpecialDataPermQFilter(null);
            }
        } else {
            super.setFilter(e);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object expenseitemid = isEmployeeAmount();
        if (expenseitemid != null) {
            // The tab bar is hidden in amount-query mode because the status tabs do not apply to
            // that filtered view.
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Cancelling stops the default bill form from opening. The bill is instead shown inside
        // the er_dlbill_tabap container form below, which receives the original form id, status,
        // page id and bill id as custom params.
        e.setCancel(true);
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        Map<String, Object> customParam = new HashMap();
        // The primary key is captured into customParam before being cleared on the next lines, so
        // the container form still receives it as "billId".
        Long billId = (Long)billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption comes from the metadata of the bill form being wrapped, not from
        // er_dlbill_tabap itself.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // For existing bills in statuses C, E, F, G, H or I, the parameter is switched to audit
        // status, and the status passed to the form being shown is updated to match.
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // Status is read from the currently selected list row, not from the show parameter.
            String billStatus = ((IListView)this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                // billShowParameter and e.getParameter() are the same object, so this value
                // already reflects AUDIT.
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch(operateKey) {
            case "copy":
                {
                    String entityName = source.getEntityId();
                    if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                        // Only the first selected row is checked, and its detailtype is loaded
                        // with a single-field query by id.
                        Long pkId = (Long)source.getListSelectedData().get(0).getPrimaryKeyValue();
                        DynamicObject selectedBill = QueryServiceHelper.queryOne(entityName, "detailtype", new QFilter[]{new QFilter("id", "=", pkId)});
                        // The comparison ignores case, so any letter casing of "biztype_other"
                        // lets the copy proceed.
                        if (!StringUtils.equalsIgnoreCase("biztype_other", selectedBill.getString("detailtype"))) {
                            args.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("所选报销单的关联业务不为其他，不允许复制。", "ErDailyReimburseBillListPlugin_0", "fi-er-formplugin", new Object[0]));
                        }
                    }
                    break;
                }
            default:
                break;
        }

    }

    private void hasDate(List<QFilter> qfList) {
        // Loads at most one bill matching the filters, only to learn whether any match exists.
        DynamicObject dobj = QueryServiceHelper.queryOne("er_dailyreimbursebill", "billstatus", qfList.toArray(new QFilter[0]));
        if (dobj != null) {
            this.showDefaultViewInfo(true);
        } else {
            this.showDefaultViewInfo(false);
            // With no matching bill, the default empty page control is made visible as well.
            this.getView().setVisible(Boolean.TRUE, new String[]{"page_default"});
        }

    }

    /**
     * Returns the expenseitemid custom param only when formid is er_employee_amt_query_mb, and
     * null otherwise. The caller therefore gets null both when the list is not in amount-query
     * mode and when expenseitemid is absent.
     */
    private Object isEmployeeAmount() {
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        if (paraMap != null) {
            Object formid = paraMap.get("formid");
            if (ObjectUtils.equals(formid, "er_employee_amt_query_mb")) {
                return paraMap.get("expenseitemid");
            }
        }

        return null;
    }

    /**
     * True only in amount-query mode with amounttype exactly "1". A null amounttype or any other
     * value gives false.
     */
    private boolean isPersonalAmountQuery() {
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        if (paraMap != null) {
            Object formid = paraMap.get("formid");
            if (ObjectUtils.equals(formid, "er_employee_amt_query_mb")) {
                return StringUtils.equals((String)paraMap.get("amounttype"), "1");
            }
        }

        return false;
    }


    private static String getAuditMsg() {
        return ResManager.loadKDString("报销中", "ErDailyReimburseBillListPlugin_2", "fi-er-formplugin", new Object[0]);
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "ErDailyReimburseBillListPlugin_3", "fi-er-formplugin", new Object[0]);
    }

}
