/*
 * Lists the current user's trip request bills and vehicle request bills on a mobile form, lets the
 * user pick a supplier and tick bills, then checks the choice before the sync button acts and
 * reports the outcome from the trip log. afterCreateNewData fills the two bill entries. A row
 * click on entryentity opens a supplier picker whose closed callback caches the chosen number
 * under the page-cache key "server". beforeClick reads that key and the entry checkboxes and
 * cancels the click on bad input. click then reads er_trip_log rows written under the same trace
 * id.
 */
package kd.fi.er.formplugin.trip.syncapplybill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;

public class TripSyncApplyBillMobPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {

    private final Log logger = LogFactory.getLog(TripSyncApplyBillMobPlugin.class);

    /**
     * Prefixes handed to TripSSOUtils.setBillDatas for each entry; the entry fields read later
     * (reqcheckbox, reqbillno, vehiclecheckbox, vehiclebillno) carry the same prefix.
     */
    private static final  String REQ_PREFIX = "req";
    private static final  String VEHICLE_PREFIX = "vehicle";

    @Override
    public void registerListener(EventObject e) {
        // The row listener is attached only when entryentity is a CardEntry; otherwise
        // entryRowClick never fires and no supplier can be chosen.
        final Control entryentity = this.getControl("entryentity");
        if (entryentity instanceof CardEntry) {
            ((CardEntry)entryentity).addRowClickListener(this);
        }
        // Registers the sync button so both beforeClick and click receive its events.
        addClickListeners("sync");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 当前用户
        long currUserId =  RequestContext.get().getCurrUserId();
        IDataModel model = this.getModel();
        // 出差申请单信息
        QFilter commonFilter = new QFilter("applier", "=", currUserId)
                .or(new QFilter("creator", "=", currUserId));
        // A bill matches when the user is its applier, its creator or one of its multi-travelers.
        QFilter reqFilter = commonFilter.or(new QFilter("multitravelers.fbasedataid", "=", currUserId));
        // Only bills in status B, C or E with isloan equal to "0" are loaded, newest bizdate
        // first.
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "billno,bizdate,description,applier,billstatus",
                new QFilter[]{new QFilter("billstatus", "in", Arrays.asList("B",
                        "C","E")).and(reqFilter),new QFilter("isloan",
                "=", "0")}, "bizdate desc");

        // 只校验状态为C、B的单据
        Iterator<DynamicObject> iterator = reqBills.iterator();
        // Caches the whitelist answer per applier id so that repeated appliers can skip the
        // service call.
        Map<Long, Boolean> booleanMap = Maps.newHashMapWithExpectedSize(16);
        while (iterator.hasNext()) {
            DynamicObject reqBill = iterator.next();
            String billStatus = reqBill.getString("billstatus");
            // Bills in status E are kept with no whitelist check; only B and C bills can be
            // removed.
            if (!Arrays.asList("C", "B").contains(billStatus)) {
                continue;
            }
            // 需要校验无需审批白名单
            long userId = reqBill.getLong("applier");
            // An applier already known to be off the whitelist is dropped at once; for example, a
            // second C bill from applier 1001 is removed without a second lookup after the first
            // one returned false.
            if(booleanMap.containsKey(userId) && !booleanMap.get(userId)){
                iterator.remove();
                continue;
            }
            boolean whiteUser = CommonServiceHelper.noApprovaWhiteList(userId, "1");
            booleanMap.put(userId, whiteUser);
            if(!whiteUser){
                iterator.remove();
                continue;
            }
        }

        // Rows are written only after filtering, so removed bills never reach reqbillentryentity;
        // an empty result collapses its panel.
        TripSSOUtils.setBillDatas(reqBills, model, REQ_PREFIX, "reqbillentryentity");
        if (CollectionUtils.isEmpty(reqBills)) {
            Container container = this.getControl("reqbillflex");
            if(Objects.nonNull(container)){
                container.setCollapse(Boolean.TRUE);
            }
        }
        // 用车申请单信息
        commonFilter = new QFilter("billstatus", "in",
                Arrays.asList("B", "C","E"))
                .and(new QFilter("applier", "=", currUserId).or(new QFilter("creator", "=", currUserId)));
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_dailyvehiclebill", "billno,bizdate,description,billstatus,applier,company",
                new QFilter[]{commonFilter}, "bizdate desc");
        // 状态为C、B的单据：用车申请单同步参数开启或无需审批白名单用户才保留
        Iterator<DynamicObject> vehicleIterator = vehicleBills.iterator();
        // The same map is reused, now keyed by company id; clearing it keeps applier ids from the
        // first loop from being read as company ids.
        booleanMap.clear();
        Map<Long, Boolean> whiteUserMap = new HashMap<>(16);
        while (vehicleIterator.hasNext()) {
            DynamicObject vehicleBill = vehicleIterator.next();
            String billStatus = vehicleBill.getString("billstatus");
            if (!Arrays.asList("C", "B").contains(billStatus)) {
                continue;
            }
            long company = vehicleBill.getLong("company");
            long userId = vehicleBill.getLong("applier");
            // 重复数据不用继续执行
            if((booleanMap.containsKey(company) && !booleanMap.get(company))
                    && (whiteUserMap.containsKey(userId) && !whiteUserMap.get(userId))){
                vehicleIterator.remove();
                continue;
            }

            // A B or C vehicle bill stays if its company's syncvehiclebilltotrip parameter equals
            // "1" or its applier is whitelisted; company 10 with "1" keeps the bill even for a
            // user off the whitelist.
            Object paramValue =  ErCommonUtils.getEMParameter(company, "syncvehiclebilltotrip");
            boolean whiteUser = CommonServiceHelper.noApprovaWhiteList(userId, "1");
            whiteUserMap.put(userId, whiteUser);
            if("1".equals(paramValue) || whiteUser){
                booleanMap.put(company, Boolean.TRUE);
                continue;
            }
            // The company is marked false only when neither condition held for this bill, and the
            // bill is removed.
            booleanMap.put(company, Boolean.FALSE);
            vehicleIterator.remove();
        }
        TripSSOUtils.setBillDatas(vehicleBills, model, VEHICLE_PREFIX, "vehiclebillentryentity");
        if (CollectionUtils.isEmpty(vehicleBills)) {
            Container container = this.getControl("vehiclebillflex");
            if(Objects.nonNull(container)){
                container.setCollapse(Boolean.TRUE);
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if(source instanceof CardEntry){
            CardEntry entry = (CardEntry)source;
            String entryKey = entry.getEntryKey();
            // Clicks on the two bill entries also arrive here and are ignored; only entryentity
            // opens the picker.
            if(!"entryentity".equals(entryKey)){
                return;
            }
            Map<String, String> tmpMap = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP;
            // Looks for enabled er_biz_info rows whose number is a key of
            // SERVER_AND_CONTROLKEY_MAP; with none the picker is not opened.
            DynamicObjectCollection enableServers = QueryServiceHelper.query("er_biz_info", "number", new QFilter[]{
                    new QFilter("number", "in", tmpMap.keySet()),
                    new QFilter("enable", "=", "1")
            });
            // 是否有开启的供应商
            if(CollectionUtils.isEmpty(enableServers)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有需要同步的服务商，请刷新页面后重试。", "TripSyncApplyBillMobPlugin_01", "fi-er-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("er_need_sync_servers");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id must equal the string tested in closedCallBack, or the picked supplier
            // is never stored.
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_need_sync_servers"));
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if("er_need_sync_servers".equals(actionId)){
            IPageCache pageCache = this.getPageCache();
            Object returnData = closedCallBackEvent.getReturnData();

            // Closing the picker without a Map result leaves the label, the cache and the vehicle
            // panel unchanged.
            if(returnData instanceof Map){
                Map<String, String> returnMap = (Map<String, String>)returnData;
                String name = returnMap.getOrDefault("name", "");
                IFormView view = this.getView();
                Label labelap = (Label)view.getControl("label_select");
                labelap.setText(name + "\t>");
                String number = returnMap.getOrDefault("number", "");
                // beforeClick reads this cached number; an empty number makes it reject the sync.
                pageCache.put("server", number);
                // For the ALI supplier the vehicle bill panel is hidden; any other supplier shows
                // it again.
                if(Supplier.ALI.getValue().equals(number)){
                    view.setVisible(Boolean.FALSE, "vehiclebillflex");
                }else{
                    view.setVisible(Boolean.TRUE, "vehiclebillflex");
                }
                view.updateView("entryentity");
            }
        }


    }






    @Override
    public void beforeClick(BeforeClickEvent evt) {
        try{
            Object source = evt.getSource();
            if(!(source instanceof Button)){
                return;
            }
            Button button = (Button)source;
            String key = button.getKey();
            if(!"sync".equals(key)){
                return;
            }
            IPageCache pageCache = this.getPageCache();
            // The cache holds a value only after a supplier is picked, so sync must follow a row
            // click and a picker close.
            String server = pageCache.get("server");
            // With no supplier cached the tip is shown and the event is cancelled.
            if(StringUtils.isEmpty(server)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择服务商。",  "TripSyncApplyBillMobPlugin_02", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // 记录所选服务商
            IDataModel model = this.getModel();
            // Stores the supplier in serverfield before the selection checks, so it is written
            // even when the click is then cancelled.
            model.setValue("serverfield", server);
            // 选中的单据
            DynamicObjectCollection reqEntry = model.getEntryEntity("reqbillentryentity");
            DynamicObjectCollection vehicleEntry = model.getEntryEntity("vehiclebillentryentity");
            // Selected rows are those whose checkbox field is true; the two lists are checked
            // together below.
            List<DynamicObject> reqSelectDatas = reqEntry.stream().filter(obj -> obj.getBoolean("reqcheckbox")).collect(Collectors.toList());
            List<DynamicObject> vehicleSelectDatas  = vehicleEntry.stream().filter(obj -> obj.getBoolean("vehiclecheckbox")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(reqSelectDatas) && CollectionUtils.isEmpty(vehicleSelectDatas)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请至少选择一条申请单进行同步。",  "TripSyncApplyBillMobPlugin_03", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // ALI服务商必须选择出差申请单
            if(Supplier.ALI.getValue().equals(server) && CollectionUtils.isEmpty(reqSelectDatas)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请至少选择一条申请单进行同步。",  "TripSyncApplyBillMobPlugin_03", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }
        }catch (Exception ex){
            // Any exception is logged and shown with the request's trace id; the event is not
            // cancelled in this path.
            String tips = String.format(ResManager.loadKDString(
                    "点击事件出现了问题，请查看日志，日志ID:%s。", "TripSyncApplyBillMobPlugin_04", "fi-er-formplugin", new Object[0]),
                    RequestContext.get().getTraceId());
            this.logger.error("kd.fi.er.formplugin.trip.syncapplybill.TripSyncApplyBillMobPlugin.click 点击事件出现了问题,请查看日志", ex);
            this.getView().showErrorNotification(tips);
        }

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof Button){
            Button button = (Button)source;
            String key = button.getKey();
            if("sync".equals(key)){
                try {
                    // Waits 200 ms before reading the log; an interrupt is only logged and the
                    // method goes on.
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    logger.error("休眠错误", e);
                }
                // 根据同步日志提示结果
                IDataModel model = this.getModel();
                DynamicObjectCollection reqEntry = model.getEntryEntity("reqbillentryentity");
                DynamicObjectCollection vehicleEntry = model.getEntryEntity("vehiclebillentryentity");
                Set<String> billNos = reqEntry.stream()
                        .filter(obj -> obj.getBoolean("reqcheckbox"))
                        .map(obj -> obj.getString("reqbillno")).collect(Collectors.toSet());
                Set<String> vehcleBillNos = vehicleEntry.stream()
                        .filter(obj -> obj.getBoolean("vehiclecheckbox"))
                        .map(obj -> obj.getString("vehiclebillno")).collect(Collectors.toSet());
                billNos.addAll(vehcleBillNos);
                QFilter or = new QFilter("function", "=", ResManager.loadKDString(
                        "出差申请单", "ErAccountChangeBillPlugin_04", "fi-er-formplugin", new Object[0]))
                        .or("function", "=",  ResManager.loadKDString(
                                "用车申请单", "ErHomeAddNewDialogPlugin_6", "fi-er-formplugin", new Object[0]));
                // Only log rows under the current trace id, for the ticked bill numbers, with a
                // function of either bill type are read.
                DynamicObjectCollection logs = QueryServiceHelper.query("er_trip_log", "server,status,billno_tag",
                        new QFilter[]{new QFilter("traceid", "=", RequestContext.get().getTraceId()),
                                new QFilter("billno_tag", "in", billNos), or});
                // A log row with status B marks its bill as failed.
                Set<String> failBillNos = logs.stream().filter(obj -> obj.getString("status").equals("B"))
                        .map(obj -> obj.getString("billno_tag")).collect(Collectors.toSet());
                // No message is shown when no log rows exist or any selected bill failed; for
                // example, three rows with one in status B give no success notice.
                if(CollectionUtils.isEmpty(logs) || CollectionUtils.isNotEmpty(failBillNos)){
                    return;
                }
                // Success is shown for 4000 ms only when at least one log row exists and none has
                // status B.
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "审批单同步成功。", "TripSyncApplyBillMobPlugin_07", "fi-er-formplugin", new Object[0]), 4000);
            }
        }
    }


}
