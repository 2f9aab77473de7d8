/*
 * Guards the trip-request selection list opened under a reimbursement form: the confirm button,
 * hyperlinks and single and double row clicks all run one check, and each cancels the event and
 * shows a tip when the check returns non-blank text. The check reads the company from the parent
 * view's model and skips itself when that company's "reqbilltoreimbursecount" parameter is above
 * zero. Otherwise it loads the selected request bills' ids and bill numbers and asks
 * TripNotReimbursedOrderUtil for their unreimbursed orders. The first order that fails
 * checkAvailableOrder produces the warning, and no such order gives an empty string.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 报销时选择行程申请单列表
 */
public class TripReqSelectBillList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Passing null clears the special data-permission filter, so this list is not narrowed by
        // it.
        e.setSpecialDataPermQFilter(null);
    }

    @Override
    public void registerListener(EventObject e){

        super.registerListener(e);

        // Only "btnok" is registered here, so beforeClick below reacts to the confirm button.
        addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String warningStr = getNotUsedOrderWarningStrByReq();
        if(StringUtils.isNotBlank(warningStr)){
            // Cancelling stops the confirm from handing the selection back to the parent form.
            evt.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String warningStr = getNotUsedOrderWarningStrByReq();
        if(StringUtils.isNotBlank(warningStr)){
            // Cancelling here also blocks opening the bill through its hyperlink while the warning
            // applies.
            args.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        String warningStr = getNotUsedOrderWarningStrByReq();
        if(StringUtils.isNotBlank(warningStr)){
            // Row clicks are blocked the same way, so the warning appears as soon as a request
            // with unused orders is picked.
            evt.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        String warningStr = getNotUsedOrderWarningStrByReq();
        if(StringUtils.isNotBlank(warningStr)){
            evt.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    /**
     * 选择的申请单是否存在未使用订单的提示信息
     * @return 提示信息
     */
    private String getNotUsedOrderWarningStrByReq(){
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectBill = list.getSelectedRows();
        // The company comes from the parent form, so this list works only when shown as a child of
        // a form with a "company" field.
        IDataModel pModel = this.getView().getParentView().getModel();
        Object company = pModel.getValue("company");
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company),"reqbilltoreimbursecount");
        // For example, a value of 1 returns "" at once, while 0 or a negative value goes on to
        // check orders.
        if(reqbilltoreimbursecount>0){
            //参数值大于零时，不需要进行单据校验
            return "";
        }
        // Primary keys of the selected rows; with nothing selected this is empty and the query
        // below finds no bills.
        List<Object> ids = selectBill.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        StringBuilder orderWarningStr = new StringBuilder();
        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();
        // Only id and billno are read from the result; they are collected in matching order for
        // the order lookup.
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "id,billno,company,tripentry.id", new QFilter[]{new QFilter("id", "in", ids)});
        reqBills.stream().forEach(reqBill -> {
            reqBillIds.add(reqBill.getLong("id"));
            reqBillNos.add(reqBill.getString("billno"));
        });

        //待报销商旅订单列表
        List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, ErCommonUtils.getPk(company));
        // A null or empty order list leaves the builder empty, so the caller sees no warning.
        if (notReimbursedOrderList != null && !notReimbursedOrderList.isEmpty()){
            for(DynamicObject orderBill : notReimbursedOrderList){
                // The loop stops at the first unavailable order, so the message names only that
                // order's "oabillnum", followed by two localized sentences split by a newline.
                if (!TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                    orderWarningStr.append(orderBill.getString("oabillnum"));
                    orderWarningStr.append(ResManager.loadKDString("出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，状态更新会有延迟；", "TripReqSelectBillList_0", "fi-er-formplugin", new Object[0]));
                    orderWarningStr.append("\n");
                    orderWarningStr.append(ResManager.loadKDString("系统正在为您自动更新订单信息，请等待3-5秒后尝试重新报销；若仍报销失败，请等待1-2天后重试。", "TripReqSelectBillList_1", "fi-er-formplugin", new Object[0]));
                    break;
                }
            }
            return orderWarningStr.toString();
        }
        return orderWarningStr.toString();
    }
}
