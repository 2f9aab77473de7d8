/*
 * Adds to a bill list a button that opens the travel order view for the single selected bill. The
 * button is hidden when travel service is not enabled, and a click is cancelled unless exactly one
 * bill is selected. On a click, the request bill numbers tied to that bill are collected and
 * passed with opttype "view" to the floating form "er_travel_up_order".
 */
package kd.fi.er.formplugin.trip.order;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class ViewOrderBillList extends AbstractListPlugin {
    private static final String BAR_VIEWORDER = "bar_vieworder";
    /**
     * This is the form the button opens, as a floating window.
     */
    private String formId = "er_travel_up_order";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean haveEnbleServer = TripCommonUtil.getEnbleServer();//是否启用出行服务
        if (!haveEnbleServer) {//未启用出行服务隐藏查看行程单附件按钮
            this.getView().setVisible(false, BAR_VIEWORDER);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if (StringUtils.equals(itemKey, BAR_VIEWORDER)) {
            // Selected rows are reduced to distinct primary keys, so the check below requires
            // exactly one bill.
            Set<Object> ids = getSelectedRows().stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());

            if (ids.size() == 0 || ids.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请仅选择一条数据进行查看。", "ViewOrderBillList_0", "fi-er-formplugin", new Object[0]));
                // Cancelling here stops the click from reaching itemClick, which is why
                // getReqbillnos can safely read getSelectedRows().get(0).
                evt.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case BAR_VIEWORDER:
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(formId);
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                Map<String, Object> customParam = showParameter.getCustomParams();
                // The keys "billnos" and "opttype" = "view" are the ones
                // QueryReimburseUpOrdersPlugin reads in its view mode; the list's bill form id
                // decides how the numbers are found.
                customParam.put("billnos", getReqbillnos(((ListView) this.getView()).getBillFormId()));
                customParam.put("opttype", "view");
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前行程单对应的申请单
     *
     * @param entityId 实体ID
     * @return 申请单编号集合
     */
    private Set<String> getReqbillnos(String entityId) {
        Set<String> billnos = new HashSet<>();

        // On trip reimbursement layouts, request numbers come from the writeoffapply entries of
        // the selected bill, skipping blank ones; several entries naming the same request give one
        // number because a Set collects them.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || "er_tripreimbill_grid".equals(entityId) || "er_layout_tripreimburse".equals(entityId)) {//行程单界面
            Long pkValue = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", pkValue);
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreimbursebill", "id,writeoffapply.applybillno", new QFilter[]{qFilter});

            if (isNull(bills)) {
                return billnos;
            }
            for (DynamicObject bill : bills) {
                DynamicObjectCollection writeOffApplyEntry = bill.getDynamicObjectCollection("writeoffapply");
                if (nonNull(writeOffApplyEntry)) {
                    for (DynamicObject dynamicObject : writeOffApplyEntry) {
                        String reqBillno = dynamicObject.getString("applybillno");
                        if (isNull(reqBillno) || reqBillno.isEmpty()) {
                            continue;
                        }
                        billnos.add(reqBillno);
                    }
                }
            }
        } else if (ErEntityTypeUtils.isTripReqBill(entityId) || "er_layout_tripreqbill".equals(entityId) || "er_tripreqbill_ssc".equals(entityId)) {//申请单界面
            // On request bill layouts, the selected bill's own number is the request number.
            String billno = getSelectedRows().get(0).getBillNo();
            if (isNull(billno) || billno.isEmpty()) {
                return billnos;
            }
            billnos.add(billno);
        }
        // Any other entity id yields an empty set, and the order form then loads nothing.
        return billnos;
    }
}
