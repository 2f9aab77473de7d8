/*
 * A dialog collects a settlement service provider, a settlement period and a settlement main body.
 * When the "btnok" operation succeeds, it opens a modal multi-select list of "er_checkingbill"
 * records, passing the chosen values as custom parameters. On return, the selected checking bills
 * are grouped by the checking form that TripType maps to their operation type. For each group, the
 * bills that pass the payable filters are loaded and drawn into "er_checkingpaybill" on the parent
 * view. Every failed draw is collected and shown in one report, then the parent view is refreshed
 * and the dialog closes.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;

import org.apache.commons.lang.math.NumberUtils;

public class ConfirmcheckingpayEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 注册监听事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same F7 listener is attached to both "server" and "org", so both lookups get the
        // same list display settings.
        BasedataEdit server = this.getControl("server");
        if (null != server) {
            server.addBeforeF7SelectListener(this);
        }
        BasedataEdit org = this.getControl("org");
        if (null != org) {
            org.addBeforeF7SelectListener(this);
        }
        // "btnok" is registered both as a button click and as a toolbar item click.
        this.addClickListeners("btnok");
        this.addItemClickListeners("btnok");
    }

    /**
     * F7 选择前设置列表的显示范围
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast assumes the F7 opens a list form; the settings apply only to that lookup.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //不显示已审核和已使用的数据
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
    }

    /**
     * 赋默认值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // When the caller supplies a service provider, it is written to both "server" and
        // "server_id". That field and "settlemain" are then locked so the context stays fixed.
        if (null != customParams.get("server")) {
            //结算服务商
            model.setValue("server", customParams.get("server"));
            model.setValue("server_id", customParams.get("server"));
            view.setEnable(false, "server");
            //结算主体不可编辑
            view.setEnable(false, "settlemain");
        }
        // A caller-supplied period wins; otherwise the period defaults to last month's date from
        // TripCommonUtil.
        if (null != customParams.get("period")) {
            //结算期间
            model.setValue("perioddate", customParams.get("period"));
        }else{
            //结算期间默认上个月
            model.setValue("perioddate", TripCommonUtil.getLastMonthDate());
        }
        // "settlemain" is filled from parameters only when supplied and, unlike "server", is not
        // locked here.
        if (null != customParams.get("settlemain")) {
            //结算主体
            model.setValue("settlemain", customParams.get("settlemain"));
            model.setValue("settlemain_id",customParams.get("settlemain"));

        }

    }

    /**
     * 确认操作成功后弹出对账单列表
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // The checking bill list is opened only after a successful "btnok" operation; a failed
        // confirm leaves the dialog as it is.
        if ("btnok".equals(operateKey) && result.isSuccess()) {
            openCheckListForm();
        }
    }

    /**
     * 弹出款务对账单选择
     */
    private void openCheckListForm() {
        IDataModel model = this.getModel();

        //服务商
        DynamicObject server = (DynamicObject) model.getValue("server");
        //月份
        Date perioddate = (Date) model.getValue("perioddate");

        //结算主体
        DynamicObject settlemain = (DynamicObject) model.getValue("settlemain");

        Map<String, Object> customParam = new HashMap<>();
        // Each filter parameter is added only when its field has a value, so an empty field puts
        // no key in the map.
        if (null != server) {
            customParam.put("server", server.getString("number"));
        }
        if (null != perioddate) {
            //开始时间和结束时间
            customParam.put("periodstartdate", TripCommonUtil.convertToDate(TripCommonUtil.getMonthFirstDay(perioddate)));
            customParam.put("periodenddate", TripCommonUtil.convertToDate(TripCommonUtil.getMonthLastDay(perioddate)));
        }

        //结算主体
        if (null != settlemain) {
            // The provider is passed by its "number" but the settlement main body by its id.
            customParam.put("settlemain", settlemain.getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setLookUp(true);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("er_checkingbill");
        //true 支持多选
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        // The action id "er_checkingbill" is the key that closedCallBack matches to handle the
        // returned selection.
        showParameter.setCloseCallBack(new CloseCallBack(this, "er_checkingbill"));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("650px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCustomParams(customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * 弹出列表选择单据之后回调回来
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "er_checkingbill": {
                // Return data that is null or is not a row collection, such as a closed list, ends
                // the callback without action.
                if (null!=returnData && returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                    if (null == returnData) {
                        return;
                    }
                    Map<String, Set<String>> map = new HashMap<>(8);
                    //选中的对账单ID
                    Set<Long> ids = list.stream().map(o -> Long.parseLong(o.getPrimaryKeyValue().toString())).collect(Collectors.toSet());
                    if (null == ids || ids.isEmpty()) {
                        //请选择要执行的数据。
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请选择要执行的数据。", "RepaymentBillListPlugin_0",
                                "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    // Only id, billnum and operationtype are read, which is enough to group the
                    // bills by type.
                    DynamicObjectCollection checkingbills = QueryServiceHelper.query("er_checkingbill", "id,billnum,operationtype", new QFilter[]{new QFilter("id", "in", ids)});
                    if (null == checkingbills || checkingbills.isEmpty()) {
                        //请选择要执行的数据。
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请选择要执行的数据。", "RepaymentBillListPlugin_0",
                                "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    for (DynamicObject check : checkingbills) {
                        //查询是什么类型的数据
                        String operationtype = check.getString("operationtype");
                        String billnum = check.getString("billnum");
                        String formid = "";
                        // Every TripType is checked, so if several match, the last one sets
                        // formid; if none match, formid stays empty.
                        for (TripType value : TripType.values()) {
                            if (value.getOperationtype().equals(operationtype)) {
                                formid = value.getChecking();
                            }
                        }
                        // Bill numbers are grouped per checking form id; for example, two bills of
                        // type A and one of type B give two keys, with two and one numbers.
                        if (null == map.get(formid)) {
                            Set<String> maplist = new HashSet<>(8);
                            maplist.add(billnum);
                            //对账单类型标识为key
                            map.put(formid, maplist);
                        } else {
                            //已包含就追加
                            map.get(formid).add(billnum);
                        }
                    }
                    Iterator<Map.Entry<String, Set<String>>> ite = map.entrySet().iterator();
                    //不同单据生成不同的付款单据
                    Map<String, DynamicObject[]> dynamicObjectMap = new HashMap<>(map.size());
                    while (ite.hasNext()) {
                        Map.Entry<String, Set<String>> next = ite.next();
                        Set<String> value = next.getValue();
                        QFilter qa = new QFilter("checkingbillnum", "in", value);
                        //付款单为空
                        QFilter qb = new QFilter("paybillid", "=", 0);
                        //对账平衡
                        QFilter qc = new QFilter("isbalance", "=", "1");
                        //单据状态 是已确认的
                        QFilter qd = new QFilter("billstatus", "=", "C");
                        //过滤掉金额为0的数据
                        QFilter qf = new QFilter("totalamount", "!=", 0);
                        // Only bills that pass all five filters are loaded per form, and a group
                        // with none is skipped.
                        DynamicObject[] checkingbillnums = BusinessDataServiceHelper.load(next.getKey(), "id,ordernum", new QFilter[]{qa, qb, qc, qd, qf});
                        if (null == checkingbillnums || checkingbillnums.length == 0) {
                            continue;
                        }
                        dynamicObjectMap.put(next.getKey(), checkingbillnums);
                    }
                    // When no group has any qualifying bill, a tip is shown and the dialog stays
                    // open.
                    if (dynamicObjectMap.isEmpty()) {
                        //没有符合要求的数据
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "没有符合要求的数据。", "RepaymentBillListPlugin_4",
                                "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    //以不同的键值为key 进行单据转换合并生成付款单
                    Iterator<Map.Entry<String, DynamicObject[]>> iterator = dynamicObjectMap.entrySet().iterator();
                    //是否失败
                    boolean isFail = Boolean.FALSE;
                    //定义List集合，保存失败的结果
                    List<ConvertOperationResult> vail = new ArrayList<>(10);
                    //定义参数
                    DrawArgs failArgs = new DrawArgs();
                    //循环生成不同的单据
                    while (iterator.hasNext()) {
                        Entry<String,DynamicObject[]> next = null;
                        next = iterator.next();
                        DynamicObject[] checkingbillnums = next.getValue();
                        //每种单据使用单独的选中行集合
                        ListSelectedRowCollection rows = new ListSelectedRowCollection();
                        // Row keys restart at 0 for each group because each group becomes its own
                        // draw request.
                        int i = 0;
                        //循环生成下游的单据
                        for (DynamicObject checkingbillnum : checkingbillnums) {
                            ListSelectedRow row = new ListSelectedRow();
                            row.setBillNo(checkingbillnum.getString("ordernum"));
                            row.setRowKey(i++);
                            row.setPrimaryKeyValue(checkingbillnum.getLong("id"));
                            row.setPkLongType(true);
                            row.setFormID(next.getKey());
                            // The main org id is set only when the entity's main org value is all
                            // digits.
                            String mainOrgId = EntityTypeUtil.getMainOrgId((MainEntityType) checkingbillnum.getDataEntityType());
                            if (NumberUtils.isDigits(mainOrgId)) {
                                row.setMainOrgId(Long.parseLong(mainOrgId));
                            }
                            rows.add(row);
                        }
                        // The source entity name is taken from the first loaded bill; every bill
                        // in a group was loaded from the same form id.
                        String entityName = checkingbillnums[0].getDataEntityType().getName();
                        //标记当前为对账单选单
                        ActionLocalCache.get().put("drawchecking", true);
                        // Each group is drawn into "er_checkingpaybill" with the parent view as
                        // the target, so results land in the form that opened this dialog.
                        DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityName, "er_checkingpaybill", this.getView().getParentView(), rows);
                        //执行选单
                        ConvertOperationResult result = ConvertServiceHelper.draw(args);
                        // A draw counts as failed when it is unsuccessful or produces no cached
                        // pages; the loop then moves on to the remaining groups.
                        if (!result.isSuccess() || result.getCachePageIds().isEmpty()) {
                            isFail = Boolean.TRUE;
                            failArgs = args;
                            vail.add(result);
                            continue;
                        }
                        //开始处理结果
                        BotpDrawServiceUtil.dealResult(result, this.getView().getParentView(), args);
                    }
                    // The failure report is shown only when a parent view exists to host it.
                    if (isFail && null != this.getView().getParentView()) {
                        //处理失败数据
                        ErEnhancedConvertReportUtil.showEnhancedConvertReport(vail, failArgs, this.getView().getParentView());
                    }
                    if (null != this.getView().getParentView()) {
                        // The parent view is refreshed and the dialog closed even when some groups
                        // failed, so successful draws still show up.
                        getView().getParentView().updateView();
                    }
                    this.getView().close();
                    break;
                }
            }
        }
    }
}
