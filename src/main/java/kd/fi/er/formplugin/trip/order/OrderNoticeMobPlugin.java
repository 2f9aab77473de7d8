/*
 * Mobile plugin for an order confirmation notice, built on the shared notice base plugin. The form
 * always opens read-only. Clicking the feedback button opens the mobile feedback form as a
 * floating form, passing it the current feedback value and calling back to this plugin when it
 * closes. After a successful confrim operation, the record is marked confirmed and saved. After
 * data binding, the title and status labels are filled with localized texts.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.TripOrderUtil;

/**
 * 移动端订单确认详情
 *
 */
public class OrderNoticeMobPlugin extends AbstractOrderNoticePlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // This runs after the base handler, so VIEW replaces any status that was set earlier.
        e.getFormShowParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The feedback button is handled in click, not itemClick, so it has to be registered here
        // as a click listener.
        this.addClickListeners("feedbackbutton");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the event source is a Control. Keys other than feedbackbutton fall
        // through the switch with no effect.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "feedbackbutton":
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId(getFeedbackFormId());
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The current feedback value goes in as a custom parameter, so the floating form
                // can start from it.
                showParameter.getCustomParams().put("feedback",getModel().getValue("feedback"));
                // The callback uses the feedback form id as its action id, so a close handler can
                // tell this form's return apart.
                showParameter.setCloseCallBack(new CloseCallBack(OrderNoticeMobPlugin.this, showParameter.getFormId()));
                getView().showForm(showParameter);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful "confrim" operation, the notice is flagged as confirmed and saved right away,
        // so the flag is stored without a separate save.
        if("confrim".equals(operateKey) && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            getModel().setValue("isconfirm","1");
            DynamicObject object = getModel().getDataEntity();
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    @Override
    String getFeedbackFormId() {
        return "er_order_feedback_mb";
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

        // The entity type name is mapped through TripOrderUtil to an order type word, which fills
        // the %s of the localized title template.
        String type = getModel().getDataEntityType().getName();
        String orderTitle = TripOrderUtil.convertNameByOrderType(type);
        orderTitle = String.format(ResManager.loadKDString("%s订单确认通知单", "OrderNoticeMobPlugin_0", "fi-er-formplugin"), orderTitle);

        Label ordertitleLabel = (Label)getView().getControl("ordertitle");
        ordertitleLabel.setText(orderTitle);
        // These labels are looked up by key and used directly, so the mobile form must contain
        // controls with these keys.
        Label confirmed = (Label) this.getView().getControl("confirmed");
        Label confirming = (Label)this.getView().getControl("confirming");
		Label labelfeedback = (Label) this.getView().getControl("labelfeedback");
        confirmed.setText(ResManager.loadKDString("已确认", "OrderNoticeMobPlugin_1", "fi-er-formplugin"));
        confirming.setText(ResManager.loadKDString("待确认", "OrderNoticeMobPlugin_2", "fi-er-formplugin"));
		labelfeedback.setText(ResManager.loadKDString("已反馈", "OrderNoticeMobPlugin_3", "fi-er-formplugin"));
	}

}
