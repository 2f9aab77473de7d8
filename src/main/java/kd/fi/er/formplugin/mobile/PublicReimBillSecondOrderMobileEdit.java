/*
 * Mobile plug-in for a child reimbursement form that opens under a parent view and links expense
 * rows to trip orders. Orders sit in two places, the parent model's orderentry and this form's own
 * orderentry, and the code merges both wherever it reads or shows them. The chooser button opens a
 * modal order picker and passes it the order numbers already used on both levels. Its close
 * callback, matched by the picker's form id, loads the chosen orders, writes them into the local
 * orderentry and rewrites the current expense row's ordernum. Tapping a row's ordernum link
 * gathers that row's orders from both levels and opens a detail page.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class PublicReimBillSecondOrderMobileEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(PublicReimBillOrderMobileEdit.class);


    @Override
    public void registerListener(EventObject e) {
        // The grid may be missing from the layout, so hyperlink clicks are wired only when the
        // control exists.
        this.addClickListeners("chooseorder");
        EntryGrid entryEntityControl = this.getControl("expenseentryentity");
        if (entryEntityControl != null) {
            entryEntityControl.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IFormView parentView = view.getParentView();
        // Without a parent view there are no parent orders to read, so the form keeps its bound
        // values.
        if (parentView == null) {
            return;
        }
        IDataModel parentmodel = parentView.getModel();
        DynamicObjectCollection orderentrys = parentmodel.getEntryEntity("orderentry");
        DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
        // This early return also skips copying monthsettleamount when either collection is empty.
        if (orderentrys.size() == 0 || entryEntity.size() == 0) {
            return;
        }
        model.setValue("monthsettleamount", parentmodel.getValue("monthsettleamount"));

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            // Only rows flagged isexistmonthly whose ordernum is still blank are filled, so a
            // number already on a row is never overwritten.
            if (entry.getBoolean("isexistmonthly") && StringUtils.isBlank((String) model.getValue("ordernum", i))){
                // The text is built from the parent's orderentry and matched on this expense row's
                // primary key.
                String odernumStr = DailyReimCreateOrderEntrysUtil.getOrderNumStr(orderentrys, ErCommonUtils.getPk(entry.getPkValue()));
                model.setValue("ordernum", odernumStr, i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("chooseorder".equals(key)) {
            openChooseOrder();
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        // Links on other fields are ignored.
        if ("ordernum".equals(fieldName)) {
            IDataModel model = this.getModel();
            DynamicObject entry = model.getEntryEntity("expenseentryentity").get(rowIndex);
            Long detailid = ErCommonUtils.getPk(entry);
            // This path reads the parent model directly, so it expects the form to have been
            // opened under a parent view.
            IDataModel parentModel = getView().getParentView().getModel();

            StringBuilder orderNum = new StringBuilder();
            StringBuilder orderFormid = new StringBuilder();
            DynamicObjectCollection parentorderEntrys = parentModel.getEntryEntity("orderentry");

            // Local orders are scanned before parent ones, so for a number found on both levels
            // the local formid is the one kept.
            DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
            for (DynamicObject orderEntry : orderEntrys) {
                if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                    String ordernumber = orderEntry.getString("ordernumber");
                    // Duplicates are found by searching the text built so far. Each kept number
                    // gets a trailing comma, and orderFormid grows in step. For example, local A1
                    // and parent A1, B2 give "A1,B2," and two formids.
                    if (!orderNum.toString().contains(ordernumber)) {
                        orderNum.append(ordernumber).append(",");
                        orderFormid.append(orderEntry.getString("orderformid")).append(",");
                    }
                }
            }
            for (DynamicObject orderEntry : parentorderEntrys) {
                if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                    String ordernumber = orderEntry.getString("ordernumber");
                    if (!orderNum.toString().contains(ordernumber)) {
                        orderNum.append(ordernumber).append(",");
                        orderFormid.append(orderEntry.getString("orderformid")).append(",");
                    }
                }
            }
            // The detail page opens only if at least one order is linked to the row; otherwise the
            // tap does nothing.
            if (orderNum.length() > 0) {
                Map<String, Object> paramMap = new HashMap<String, Object>(); // 弹出页面时所传的参数
                Map<String, Object> mapCustomParam = new HashMap<String, Object>(); // 传给页面的自定义参数
                paramMap.put("formId", "er_reimbursedetail_mb");
                paramMap.put("formName",
                        ResManager.loadKDString("费用明细月结分录详情", "PublicReimBillOrderMobileEdit_0", "fi-er-formplugin"));
                paramMap.put("formType", "5");
                // needCallBack asks for a callback when the page closes. closedCallBack acts only
                // on the picker's action id, so this page's return data is not used by this
                // plug-in.
                paramMap.put("needCallBack", Boolean.TRUE);
                mapCustomParam.put("ordernum", orderNum.toString());
                // The row's entrycurrency id is passed so the detail page can show amounts in that
                // currency.
                mapCustomParam.put("currencyId", ErCommonUtils.getPk(entry.getDynamicObject("entrycurrency")));
                mapCustomParam.put("orderformid", orderFormid.toString());
                paramMap.put("customParam", mapCustomParam);
                ShowPageUtils.showPage(paramMap, this);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the picker opened by openChooseOrder carries this action id. Any other closed page
        // is handled by super alone.
        if (this.getFormId().equals(closedCallBackEvent.getActionId())) {
            // 返回选择的数据
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (map == null || map.size() == 0) {
                return;
            }
            // The id of each returned row becomes an order id. Collecting them into a set removes
            // repeats.
            List<DynamicObject> list = (List<DynamicObject>) map.get("entryentity");
            Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
            // A missing company is passed to the query as 0.
            companyId = companyId == null ? 0 : companyId;

            Set<Long> ordernums = list.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(ordernums, companyId, false);

            // If none of the chosen orders is still unreimbursed, nothing is written.
            if (orders.size() == 0)
                return;

            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);

            String formId = view.getFormShowParameter().getFormId();
            // The orders go to whichever expense row is current when the callback runs.
            int expenseIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            DynamicObject expenseEntry = dynamicObject.getDynamicObjectCollection("expenseentryentity").get(expenseIndex);

            DynamicObjectCollection orderEntrys = dynamicObject.getDynamicObjectCollection("orderentry");
            // 将选择的订单写入订单分录
            DailyReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, expenseEntry, orderEntrys, orders, true, null, null, formId, null);

            // This text is built after initOrderEntrys, so it includes the orders just added.
            String orderNumStr = DailyReimCreateOrderEntrysUtil.getOrderNumStr(orderEntrys,ErCommonUtils.getPk(expenseEntry));
            String parentorderNumStr = DailyReimCreateOrderEntrysUtil.getOrderNumStr(view.getParentView().getModel().getEntryEntity("orderentry"),ErCommonUtils.getPk(expenseEntry));
            // A full-width comma is added only when the parent has numbers. For example, parent
            // "P1" and local "L1" give "P1，L1", and an empty parent gives just "L1".
            if(parentorderNumStr.length() > 0){
                parentorderNumStr = parentorderNumStr + "，";
            }
            model.setValue("ordernum", parentorderNumStr+orderNumStr, expenseIndex);
            // Refreshes only the edited row.
            view.updateView("expenseentryentity", expenseIndex);
        }
    }

    protected void openChooseOrder() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback's action id equals the picker's form id, which is the value closedCallBack
        // tests.
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        Map<String, Object> customParam = showParameter.getCustomParams();
        // These are numbers already used on the parent and on this form, so the picker can leave
        // them out.
        customParam.put("existOrderNums", getExistOrderNums());
        customParam.put("applier", ErCommonUtils.getPk(this.getModel().getValue("applier")));
        customParam.put("creator", ErCommonUtils.getPk(this.getModel().getValue("creator")));
        // The company-level parameter is read once. It is passed on as is and also decides whether
        // reqbillIds gets any ids.
        Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "onlychoosetriporder");
        customParam.put("reqbillIds", getApplybillIds(value));
        customParam.put("onlychoosetriporder", value);
        customParam.put("companyId", ErCommonUtils.getPk(this.getModel().getValue("company")));

        this.getView().showForm(showParameter);
    }

    /**
     * Subclasses can override this. The same id names the picker form and serves as the callback
     * action id, so the two stay in step.
     */
    protected String getFormId() {
        return "er_travel_up_mobileorder";
    }

    // 获取已用订单号
    protected Set<String> getExistOrderNums() {
        // Parent numbers are added first and then this form's, and the set keeps one copy of each.
        Set<String> ordernums = new HashSet<>(12);

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            getEntryOrderNums(parentView, ordernums);
        }
        getEntryOrderNums(this.getView(), ordernums);
        return ordernums;
    }

    protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {
        DynamicObjectCollection orderEntry = view.getModel().getEntryEntity("orderentry");
        orderEntry.stream().forEach(m -> {
            // Rows with a blank order number are skipped.
            if (StringUtils.isNotBlank(m.getString("ordernumber"))) {
                ordernums.add(m.getString("ordernumber"));
            }
        });
    }


    protected Set<Long> getApplybillIds(Object value) {
        Set<Long> applybillIds = new HashSet<>(2);
        IFormView parentView = this.getView().getParentView();
        // Ids are collected only when the parameter is the string "1" and a parent view exists.
        // Otherwise the set is empty. Each writeoffapply row adds the source bill id of every
        // linked writeoffapply_lk row.
        if ("1".equals(value) && parentView != null) {
            parentView.getModel().getEntryEntity("writeoffapply").forEach(e -> e.getDynamicObjectCollection("writeoffapply_lk").forEach(m -> applybillIds.add(m.getLong("writeoffapply_lk_sbillid"))));
        }
        return applybillIds;
    }
}
