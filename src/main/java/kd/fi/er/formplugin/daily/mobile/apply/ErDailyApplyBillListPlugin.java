package kd.fi.er.formplugin.daily.mobile.apply;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang.ObjectUtils;

public class ErDailyApplyBillListPlugin extends CoreBaseBillListNew implements ClickListener, TabSelectListener {
    /**
     * The status code lists are wrapped as unmodifiable because they are shared by every instance
     * of the plugin through the static tab definitions.
     */
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList("A", "B", "C", "D"));
    private static final List<String> doingStateList = Collections.unmodifiableList(Lists.newArrayList("E"));
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList("H", "I"));
    /**
     * The tab captions are loaded once, when the class is initialised, through the static getters
     * below, using the same resource keys the MultiLang objects carry.
     */
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getApplyMsg(), "ErDailyApplyBillListPlugin_0", "fi-er-formplugin"));
    private static final MobileListStateInfo doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang(getAuditMsg(), "ErDailyApplyBillListPlugin_1", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "ErDailyApplyBillListPlugin_2", "fi-er-formplugin"));
    /**
     * Declared before the static block at the end of the class, so Java's textual initialisation
     * order fills it with the three tabs before any constructor passes it to the base class.
     */
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(3);

    public ErDailyApplyBillListPlugin() {
        super(stateInfoList);
    }

    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        // The item key is lower-cased first, so differently cased keys for the new-bill menu item
        // also match.
        if (e.getItemKey().toLowerCase().equals("new_dailyapply")) {
            MobileBillShowParameter showParameter = new MobileBillShowParameter();
            showParameter.setFormId("er_dailyapplybill_mob");
            showParameter.setCaption(ResManager.loadKDString("费用申请单", "ErDailyApplyBillListPlugin_3", "fi-er-formplugin", new Object[0]));
            // The callback key "er_dailyapplybill" lets this list handle the new bill form's
            // close.
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_dailyapplybill"));
            ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setAppId("18X6P1ZSXS44");
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_reimburse"});
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        // With no selected row nothing is checked and the click goes ahead. Only the first
        // selected row is examined, even when more than one bill is selected.
        if (listSelectedRowCollection.size() > 0) {
            switch (key) {
                case "btn_reimburse":
                case "pub_reimburse":
                    Long billId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    QFilter qFilter = new QFilter("id", "=", billId);
                    // The query selects an entry-level field, so the result holds one row per
                    // expense entry of the bill, each carrying that entry's currency id.
                    DynamicObjectCollection bill = QueryServiceHelper.query("er_dailyapplybill", "expenseentryentity.entrycurrency", new QFilter[]{qFilter});
                    if (bill != null && bill.size() > 0) {
                        Set<Long> currencyIdSet = (Set) bill.stream().map((entry) -> {
                            // Each row maps to its entry currency id. For example, rows with
                            // currencies 1 and 2 give a set of size 2 and cancel the click, while
                            // rows all with currency 1 give size 1 and let it through.
                            return entry.getLong("expenseentryentity.entrycurrency") != 0L ? entry.getLong("expenseentryentity.entrycurrency") : 0L;
                        }).collect(Collectors.toSet());
                        if (currencyIdSet != null && currencyIdSet.size() > 1) {
                            this.getView().showErrorNotification(ResManager.loadKDString("费用申请单存在多个币种。移动端不支持多币种报销，请前往PC端报销。", "ErDailyApplyBillListPlugin_4", "fi-er-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
            }
        }

    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The default bill form is never shown. The event is cancelled below and the container
        // form er_dlbill_tabap opens instead, receiving the form id, status, page id and bill id
        // as custom parameters.
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        // The bill id now travels in the custom parameters, so it is cleared from the default show
        // parameter.
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // The container takes its caption from the bill form's metadata, so the window shows the
        // bill's own title rather than the container's.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            // For existing bills in status C, E, F, G, H or I, the bill is switched to AUDIT
            // status. The "Status" custom parameter is then read and written again, so the
            // container receives the value as it stands after the switch. Bills in other statuses,
            // and new bills, keep the status captured earlier.
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }

        e.setCancel(true);
        this.getView().showForm(formShowParameter);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only push operations with key "reimburse" on the daily application bill entity are
        // checked. Every other operation passes through untouched.
        if (args.getSource() instanceof Push && ErEntityTypeUtils.isDailyApplyBill(this.getEntityName()) && "reimburse".equals(((Push) args.getSource()).getOperateKey())) {
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            if (listSelectedRows != null && listSelectedRows.size() > 0) {
                Map<Long, String> map = new HashMap(4);
                for (ListSelectedRow row : listSelectedRows) {
                    // Rows without a primary key are skipped, so they are neither checked for
                    // downstream loans nor named in the message.
                    if (row.getPrimaryKeyValue() != null) {
                        map.put(Long.parseLong(row.getPrimaryKeyValue().toString()), row.getBillNo());
                    }
                }

                // All the selected bills are checked in one call. If any of them has a loan bill
                // after it, the whole push is cancelled and the message lists every selected bill
                // number, printed as a bracketed collection.
                boolean flag = BotpDrawServiceUtil.existDownBill(map, "er_dailyapplybill", "er_dailyloanbill");
                if (flag) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s关联有借款，请从对应借款单下推。", "ErDailyApplyBillListPlugin_5", "fi-er-formplugin", new Object[0]), map.values()));
                }

            }
        }
    }

    private static String getApplyMsg() {
        return ResManager.loadKDString("申请中", "ErDailyApplyBillListPlugin_0", "fi-er-formplugin", new Object[0]);
    }

    private static String getAuditMsg() {
        return ResManager.loadKDString("已审核", "ErDailyApplyBillListPlugin_1", "fi-er-formplugin", new Object[0]);
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "ErDailyApplyBillListPlugin_2", "fi-er-formplugin", new Object[0]);
    }

    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }
}
