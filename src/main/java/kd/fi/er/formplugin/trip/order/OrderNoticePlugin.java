/*
 * Desktop plugin for an order confirmation notice. The confirm toolbar item asks a confirmation
 * question, and confirmCallBack receives the answer. On a Yes result, it marks the notice
 * confirmed, saves it, confirms the related orders through TripOrderUtil using the notice's
 * primary key, and shows a success message. The feedback item opens the feedback form as a
 * floating form, seeded with the current value. Before binding, an amount equal to the initial
 * order amount is hidden and cleared.
 */
package kd.fi.er.formplugin.trip.order;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripOrderUtil;

/**
 * 订单确认详情
 *
 */
public class OrderNoticePlugin extends AbstractOrderNoticePlugin implements ItemClickListener {

    /**
     * Used only by beforeBindData, to record the exceptions it catches.
     */
    private static Log logger = LogFactory.getLog(OrderNoticePlugin.class);
    /**
     * 按钮点击事件
     *
     * @param evt event object
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("confrimbutton".equals(key)) {
            String str = ResManager.loadKDString("订单信息是否正确？", "OrderNoticePlugin_6", "fi-er-formplugin");
            // The user's answer arrives in confirmCallBack under the callback id "ok".
            this.getView().showConfirm(str, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ok", OrderNoticePlugin.this));
        } else if ("feedbackbutton".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getFeedbackFormId());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getCustomParams().put("feedback",getModel().getValue("feedback"));
            // The feedback form id doubles as the callback action id, so a close handler can
            // recognise this form's return.
            showParameter.setCloseCallBack(new CloseCallBack(OrderNoticePlugin.this, showParameter.getFormId()));
            getView().showForm(showParameter);
        }
    }

    /**
     * 确认回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any result other than Yes leaves the notice and its orders unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getModel().setValue("isconfirm","1");
            DynamicObject object = getModel().getDataEntity();
            SaveServiceHelper.save(new DynamicObject[]{object});
            // The notice is saved first. Its primary key, converted by ErCommonUtils.getPk, then
            // selects the orders that confrimAllOrder confirms.
            TripOrderUtil.confrimAllOrder(ErCommonUtils.getPk(getModel().getDataEntity().getPkValue()));
            String str = ResManager.loadKDString("确认成功。", "OrderNoticePlugin_0", "fi-er-formplugin");
            getView().showSuccessNotification(str);
        }
    }

    @Override
    String getFeedbackFormId() {
        return "er_trip_order_feedback";
    }

	@Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            Object totalamount = model.getValue("totalamount");
            if (totalamount != null) {
                // Going through toString lets any numeric value type be compared. compareTo
                // ignores scale, so for example 1.0 and 1.00 count as equal.
                BigDecimal bigDecimal = new BigDecimal(totalamount.toString());
                if (bigDecimal.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
                    // This sets the zs item of the totalamount control metadata to false. The
                    // setting is applied through updateControlMetadata.
                    map.put("zs", false);
                    Map<String, Object> items = Maps.newHashMapWithExpectedSize(2);
                    items.put("item", map);
                    view.updateControlMetadata("totalamount", items);
                    // Clearing the value blanks the field. Resetting the changed flag afterwards
                    // stops the clearing from counting as an unsaved user edit.
                    model.setValue("totalamount", null);
                    model.setDataChanged(false);
                }
            }
        }catch (Exception ex){
            logger.error("beforeBindData error", ex);
        }
    }

}
