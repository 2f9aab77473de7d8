/*
 * Lists the current user's trip request bills on a mobile page and hands the tapped bill's number
 * back to the page that opened it. When the page is created, afterCreateNewData queries bills in
 * status "E" where the user is applier, creator or one of the travellers and isloan is "0", newest
 * bizdate first. It fills the "reqbillentryentity" card entry through TripSSOUtils.setBillDatas.
 * click then reads that entry's current row, returns its bill number under the key "billNo" and
 * closes the view, so rows must be loaded before a tap can return anything.
 */
package kd.fi.er.formplugin.trip.refreshorder;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;

/**
 * packageName kd.fi.er.formplugin.trip.refreshorder
 * className TripRefreshOrderBillSelectMobPlugin
 * 单据选择界面
 */
public class TripRefreshOrderBillSelectMobPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {
    private final Log logger = LogFactory.getLog(TripRefreshOrderBillSelectMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only the card panel is registered, so click sees taps on a row card and nothing else.
        this.addClickListeners("reqcardentryflexpanelap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            IDataModel model = this.getModel();
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "E");
            // Matches bills the user applied for or created; the traveller condition below widens
            // this further.
            QFilter commonFilter = new QFilter("applier", QCP.equals, currUserId).or(new QFilter("creator", QCP.equals, currUserId));
            //出行人
            QFilter reqFilter = commonFilter.or(new QFilter("multitravelers.fbasedataid", QCP.equals, currUserId));
            // The filters in the array apply together, so a bill needs status E, one of the user
            // conditions and isloan "0" to be listed.
            DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "billno,bizdate,description",
                    new QFilter[]{billStatusFilter.and(reqFilter),new QFilter("isloan","=","0")},
                    "bizdate desc");
            TripSSOUtils.setBillDatas(reqBills, model, "req", "reqbillentryentity");

        } catch (Exception ex) {
            // Any query or fill failure leaves the list as it is and shows an error notification
            // instead of failing the page.
            logger.error("kd.fi.er.formplugin.trip.refreshorder.TripRefreshOrderBillSelectMobPlugin.afterCreateNewData 数据查询有误", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("数据显示错误，请联系管理员。", "TripRefreshOrderBillSelectMobPlugin_02", "fi-er-formplugin"));
        }

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        try {
            boolean flag = source instanceof Control;
            if (flag) {
                Control ctl = (Control) source;
                String key = ctl.getKey();
                if (!"reqcardentryflexpanelap".equals(key)) {
                    return;
                }
                IDataModel model = this.getModel();
                IFormView view = this.getView();
                // The current row index is the row the tapped card belongs to; it is checked
                // against the entry before it is used.
                int index = model.getEntryCurrentRowIndex("reqbillentryentity");
                DynamicObjectCollection entry = model.getEntryEntity("reqbillentryentity");
                // An empty entry, or an index beyond its size, shows a tip asking the user to
                // reopen the page, and nothing is returned.
                if (CollectionUtils.isEmpty(entry) || index > entry.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选数据有误，请重新进入页面后再进行选择。", "TripRefreshOrderBillSelectMobPlugin_01", "fi-er-formplugin"));
                    return;
                }
                DynamicObject dynamicObject = entry.get(index);
                String billNo = dynamicObject.getString("reqbillno");
                // The map's key "billNo" is the contract with the caller, which reads the value
                // back from the close callback.
                Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(2);
                paramMap.put("billNo", billNo);
                view.returnDataToParent(paramMap);
                view.close();
            }
        } catch (Exception ex) {
            // On any error the view closes without returning data, so the caller gets no map and
            // keeps its previous state.
            logger.error("kd.fi.er.formplugin.trip.refreshorder.TripRefreshOrderBillSelectMobPlugin.click 出现了错误", ex);
            this.getView().close();
        }
    }

}
