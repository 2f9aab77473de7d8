/*
 * Prefills the form for actively fetching trip orders and keeps its channel fields read-only.
 * Filling happens only for a record in status A. It writes the order-status callback address and
 * sets the current user as trip admin. It also copies the channel id and keys from the er_biz_info
 * record whose number equals the servers field. Clicking bar_save triggers a refresh.
 */
package kd.fi.er.formplugin.trip.autoopened;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 差旅主动获取订单界面插件
 */
public class TripAutoOpenedPlugin extends AbstractFormPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "bar_save")) {
            // 刷新页面
            getView().invokeOperation("refresh");
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Object billstatus = model.getValue("billstatus");
        // 新增时
        if (billstatus != null && "A".equals(billstatus.toString())) {
            RequestContext instance = RequestContext.get();
            long currUserId = instance.getCurrUserId();

            // 获取订单状态回调
            model.setValue("orderstatusaddr", instance.getClientFullContextPath() + "api/tripsi/syncOrder.do?portal=" + instance.getAccountId() + "&service=XIECHENG");
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("id", "=", currUserId)});
            model.setValue("tripadminuser_id", currUserId);
            model.setValue("tripadminuser", user);


            Object servers = model.getValue("servers");
            DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "platformsn,platformid", new QFilter[]{new QFilter("number", "=", servers)});
            // When no er_biz_info record matches, channelid and channelkeys are left unchanged.
            if (server != null) {
                model.setValue("channelid", server.getString("platformid"));
                model.setValue("channelkeys", server.getString("platformsn"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        //渠道信息不可编辑
        view.setEnable(Boolean.FALSE, "channelid", "channelkeys");

    }


}
