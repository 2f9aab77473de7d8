/*
 * Drives a mobile page that refreshes the trip orders of one request bill from one chosen
 * supplier. The two supplier tabs in CLICK_LISTENER act as exclusive choices: a tap restyles them
 * and stores the matching server in the page cache under "server". Tapping the bill card entry
 * opens the "er_trip_bill_select" picker as a modal. closedCallBack stores the returned bill
 * number under "billNo" and shows it in a label. The "sync" button needs both cache values, so a
 * supplier and a bill must be picked before it calls the supplier-specific order utility.
 */
package kd.fi.er.formplugin.trip.refreshorder;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;

/**
 * packageName kd.fi.er.formplugin.trip.refreshorder
 * className TripRefreshOrderMobPlugin
 * 手机端商旅更新订单plugin
 */
public class TripRefreshOrderMobPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {
    /**
     * Control keys of the supplier tabs; they are registered as click targets and restyled as a
     * group so that only one looks selected.
     */
    static final List<String> CLICK_LISTENER = Arrays.asList("travelnoone_home", "corp_home");
    private final Log logger = LogFactory.getLog(TripRefreshOrderMobPlugin.class);

    /**
     * Style value written into the "cstyles" metadata of the tapped tab.
     */
    private static final String RIGHT_STYLES = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbmhlaWdodDo0NXB4O1xufVxuJDo6YWZ0ZXJ7XG4gIGNvbnRlbnQ6IFwiXCI7XG4gIHdpZHRoOiA1cHg7XG4gIGhlaWdodDogMTBweDtcbiAgYm9yZGVyOiBzb2xpZCBkb2RnZXJibHVlO1xuICBib3JkZXItd2lkdGg6IDAgM3B4IDNweCAwO1xuICB0cmFuc2Zvcm06IHJvdGF0ZSg0NWRlZyk7XG59In0=";
    /**
     * Style value written into "cstyles" of every other tab, so that only the tapped one keeps the
     * selected look.
     */
    private static final String CANCEL_RIGHT_STYLES = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG4kIHtcbsKgwqBoZWlnaHQ6NDVweDtcbsKgfVxuXG4kOjphZnRlcntcbiBcbn0ifQ==";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CLICK_LISTENER.toArray(new String[0]));
        // The row click listener is added only when the control really is a CardEntry; otherwise
        // bill selection by row tap is not wired.
        final Control entryentity = this.getControl("billentryentity");
        if (entryentity instanceof CardEntry) {
            ((CardEntry) entryentity).addRowClickListener(this);
        }
        this.addClickListeners("sync");
    }

    @Override
    public void afterBindData(EventObject e) {
        //        判断是否为参与试用版试点的组织
        TripSSOUtils.judgeTrialOrg(this.getView(), new HashSet<>(Arrays.asList(Supplier.CHAILVYIHAO.getValue(), Supplier.XIECHENG.getValue())));
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        final IFormView view = this.getView();
        // The list is copied because Arrays.asList gives a fixed-size list, and the remove below
        // would throw UnsupportedOperationException on it.
        final List<String> tmpList = Lists.newArrayList(CLICK_LISTENER);
        if (tmpList.contains(key)) {
            final Map<String, Object> map = new HashMap<>();
            map.put("cstyles", RIGHT_STYLES);
            view.updateControlMetadata(key, map);
            // After the tapped key is removed, the loop resets only the other tabs. With
            // "corp_home" tapped, only "travelnoone_home" gets the cancel style.
            tmpList.remove(key);
            for (String s : tmpList) {
                final Map<String, Object> otherMap = new HashMap<>();
                otherMap.put("cstyles", CANCEL_RIGHT_STYLES);
                view.updateControlMetadata(s, otherMap);
            }
            final IPageCache pageCache = this.getPageCache();
            // Inverts the server-to-control-key map so that a control key finds its server.
            // Collectors.toMap throws IllegalStateException if two servers share a control key. A
            // key with no server gives "".
            final String server = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)).getOrDefault(key, "");
            if (StringUtils.isNotEmpty(server)) {
                pageCache.put("server", server);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂未支持该服务商进行更新订单，敬请期待。", "TripRefreshOrderMobPlugin_01", "fi-er-formplugin"));
            }

        } else if ("sync".equals(key)) {
            //更新订单
            try {
                final IPageCache pageCache = this.getPageCache();
                final String server = pageCache.get("server");
                // The supplier is checked before the bill, so with neither selected the user is
                // asked for the supplier first.
                if (StringUtils.isEmpty(server)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择服务商。", "TripSyncApplyBillMobPlugin_02", "fi-er-formplugin"));
                    return;
                }
                final String billNo = pageCache.get("billNo");
                // billNo is missing until a bill has been picked, or empty if the picker returned
                // a map without that key.
                if (!StringUtils.isEmpty(billNo)) {
                    // Only these two supplier values trigger a call with a single-element list.
                    // The success notification below follows either way.
                    if (Supplier.CHAILVYIHAO.getValue().equals(server)) {
                        //调用差旅壹号
                        TripNotReimbursedOrderUtil.callTravelNoOneFunction(Collections.singletonList(billNo));
                    } else if (Supplier.XIECHENG.getValue().equals(server)) {
                        TripNotReimbursedOrderUtil.callCtripFunction(Collections.singletonList(billNo));
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("已更新商旅订单信息。", "TripReqBillBookList_11", "fi-er-formplugin"));
                } else {
                    //提示请选择申请单
                    this.getView().showTipNotification(ResManager.loadKDString("请选择申请单。", "TripRefreshOrderMobPlugin_02", "fi-er-formplugin"));
                }
            } catch (Exception ex) {
                // Any exception from the supplier call shows a failure notification and is logged;
                // the cached selections stay for a retry.
                this.getView().showErrorNotification(ResManager.loadKDString("更新商旅订单信息失败。", "TripReqBillBookList_12", "fi-er-formplugin"));
                logger.error("kd.fi.er.formplugin.trip.refreshorder.TripRefreshOrderMobPlugin.click 点击事件出现了问题,请查看日志", ex);
            }

        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        final Object source = evt.getSource();
        boolean flag = source instanceof CardEntry;
        if (flag) {
            final CardEntry entry = (CardEntry) source;
            final String entryKey = entry.getEntryKey();
            boolean flag1 = "billentryentity".equals(entryKey);
            if (flag1) {
                //申请单选择
                final FormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("er_trip_bill_select");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "er_trip_bill_select"));
                this.getView().showForm(showParameter);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        final IPageCache pageCache = this.getPageCache();
        if ("er_trip_bill_select".equals(actionId)) {
            //将申请单选择数据回写到界面
            final Object returnData = closedCallBackEvent.getReturnData();
            // Only a Map return is handled. Closing the picker with no data leaves the cached bill
            // number and the label unchanged.
            if (returnData instanceof Map) {
                final Map<String, String> returnMap = (Map<String, String>) returnData;
                // A map without "billNo" stores "", which clears any earlier selection, so a later
                // sync asks for a bill again.
                final String billNo = returnMap.getOrDefault("billNo", "");
                pageCache.put("billNo", billNo);
                final IFormView view = this.getView();
                final Label labelap = (Label) view.getControl("label_select");
                // The label shows the bill number followed by a tab and ">", and the card entry is
                // refreshed so the new text displays.
                labelap.setText(billNo + "\t>");
                view.updateView("billentryentity");
            }
        }
    }
}
