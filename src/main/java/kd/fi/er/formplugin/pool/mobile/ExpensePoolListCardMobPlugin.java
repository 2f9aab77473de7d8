/*
 * Drives a mobile card list of expense records ("er_expense_recordbill") shown in the "recordlist"
 * control, where the user selects records, sees their count and total, and either pushes them into
 * a reimbursement bill or hands them back to a calling form. Pushing runs in order: beforeClick
 * blocks an empty selection, click opens the push-selection page, and closedCallBack takes the
 * chosen target entity number through pushReimburse and buildPushArgs into the conversion service
 * before showing the single resulting bill. When the page is opened with a "botpDrawParam" custom
 * parameter, the draw button instead returns the selection to the parent and closes. Every path
 * reads the current selection of "recordlist", which is the state the methods share.
 */
package kd.fi.er.formplugin.pool.mobile;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.formplugin.pool.botp.model.BotpPushParam;
import kd.fi.er.model.FormModel;

/**
 * 下推生成单据移动端插件
 */
public class ExpensePoolListCardMobPlugin extends AbstractMobBillPlugIn {

    /**
     * Key of the push button, handled twice: beforeClick validates the selection and click opens
     * the selection page.
     */
    private static final String BTNREIMBURSE = "btnreimburse";
    /**
     * Form id of the push-selection page, also used as the close-callback action id so
     * closedCallBack can recognise what that page returns.
     */
    private static final String PUSHMBPAGE = "er_record_push_mb";
    /**
     * The select-all image and IMAGEAP_ALL form a toggle pair: exactly one is visible, and
     * clicking it swaps them.
     */
    private static final String IMAGEAP_SELECT = "imageap_select";
    private static final String IMAGEAP_ALL = "imageap_all";
    /**
     * Model field set to "1" when the page was opened with a draw parameter.
     */
    private static final String ISSHOWOFDRAW= "isshowofdraw";
    /**
     * Same key as the "btn_draw" literal registered in registerListener; click routes it to
     * returnDrawSelected.
     */
    private static final String BTNDRAW = "btn_draw";

    //注册控件监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without registration neither beforeClick nor click would receive these controls;
        // "suspendbuttonap" opens the expense main page.
        this.addClickListeners(new String[]{"btn_draw", BTNREIMBURSE, IMAGEAP_SELECT, IMAGEAP_ALL, "suspendbuttonap"});
    }

    //页面加载之后
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //加载页面前先隐藏imageap_all
        this.getView().setVisible(false, new String[]{IMAGEAP_ALL});
        //判断是否是费用开单返回的费用单据
        Object bdp = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        // The same custom parameter is read again by returnDrawSelected, so its presence marks a
        // page that returns a selection to a caller.
        if(bdp!=null) {
            this.getModel().setValue(ISSHOWOFDRAW,"1");
        }
    }

    //重写监听事件
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTNREIMBURSE:
                BillList recordList = this.getControl("recordlist");
                // Cancelling the event stops the click handler, so openSelectDown is not reached
                // with an empty selection.
                if (recordList.getSelectedRows().isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("请选择至少一条费用记录。", "ExpensePoolListCardMobPlugin_4", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                if (!isAllSameCurrency(this.getControl("recordlist"))){
                }
                break;
        }
    }

    //启用监听点击事件
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case BTNREIMBURSE:
                openSelectDown();
                break;
            case IMAGEAP_SELECT:
                //取消所有勾选
                IClientViewProxy clientViewProxy = this.getView()
                        .getService(IClientViewProxy.class);
                // The client-side selection is cleared before selectAllRows, so the selection is
                // rebuilt from all list rows rather than added to.
                clientViewProxy.invokeControlMethod("recordlist","clearSelRows", new Object[0]);
                BillList selectRecordList = this.getControl("recordlist");
                selectRecordList.selectAllRows();
                //获取当前所有选中费用单的数量。
                ListSelectedRowCollection listSelectedRowCollection = selectRecordList.getSelectedRows();
                //获取当前所有选中费用单的费用币别
                isSelectImageap(selectRecordList);
                //勾选取消按钮和全选按钮显隐
                this.getView().setVisible(false, IMAGEAP_SELECT);
                // After select-all the clear toggle is shown; updateView sends the visibility and
                // label changes to the client.
                this.getView().setVisible(true, IMAGEAP_ALL);
                this.getView().updateView();
                break;
            case IMAGEAP_ALL:
                BillList allRecordList = this.getControl("recordlist");
                //取消所有勾选
                allRecordList.clearSelection();
                //获取全部选中费用单的数量汇总。
                isSelectImageap(allRecordList);
                //勾选取消按钮和全选按钮显隐
                this.getView().setVisible(true, IMAGEAP_SELECT);
                this.getView().setVisible(false, IMAGEAP_ALL);
                this.getView().updateView();
                break;
            case BTNDRAW:
                returnDrawSelected();
                break;
            case "suspendbuttonap":
                // Opens modally with action id "er_expense_main_page", whose returned map
                // closedCallBack uses to choose which record form to open.
                OpenFormUtil.openMobileFormPage(this.getView(),
                        ResManager.loadKDString("我的费用", "ExpensePoolListCardMobPlugin_5", "fi-er-formplugin", new Object[0]),
                        "er_expense_main_page", ShowType.Modal, null,
                        new CloseCallBack(this, "er_expense_main_page"));
                break;
        }
    }

    //开启勾选按钮时费用和数量的变化反馈
    private void isSelectImageap(BillList selectRecordList) {
        //获取当前所有选中费用单的数量汇总。
        ListSelectedRowCollection listSelectedRowCollection = selectRecordList.getSelectedRows();
        // Filters by the selected primary keys; the same filter is reused for the amount query
        // below.
        QFilter costcompanyNameFilter = new QFilter("id", "in", listSelectedRowCollection.getPrimaryKeyValues());
        DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "currency", new QFilter[]{costcompanyNameFilter});
        // Collects the distinct currency objects; their count decides whether a total can be
        // shown.
        Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate).map(item -> item.getDynamicObject("currency")).collect(Collectors.toSet());
        StringBuilder sb = new StringBuilder();
        //设置勾选项的数量反馈
        if (listSelectedRowCollection.size() == 0){
            sb.append(ResManager.loadKDString("已选", "ExpensePoolListCardMobPlugin_6", "fi-er-formplugin", new Object[0])).append(listSelectedRowCollection.size()).append(ResManager.loadKDString("项", "ExpensePoolListCardMobPlugin_7", "fi-er-formplugin", new Object[0]));
        }else {
            sb.append(ResManager.loadKDString("已选", "ExpensePoolListCardMobPlugin_6", "fi-er-formplugin", new Object[0])).append(listSelectedRowCollection.size()).append(ResManager.loadKDString("项", "ExpensePoolListCardMobPlugin_7", "fi-er-formplugin", new Object[0])).append('，');
        }
        //设置勾选项的费用金额
        StringBuilder sbAmount = new StringBuilder();
        // A total is built only when exactly one currency is present, since amounts in different
        // currencies cannot be summed; with two currencies the amount label is empty.
        if (currencyIdSet.size() == 1){
            // Returns a map keyed by id, so each selected record contributes one value to the sum.
            Map<Object, DynamicObject> recordbillDate = BusinessDataServiceHelper.loadFromCache("er_expense_recordbill", "expenseamount,currency.sign", new QFilter[]{costcompanyNameFilter});
            //利用reduce方法实现求和,设置金额初始值为bigDecimal = 0
            BigDecimal amount = recordbillDate.values().stream().map(e -> (BigDecimal) e.get("expenseamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The first record's sign stands for all of them, which holds because the set above
            // has a single currency.
            String currencySign = recordbillDate.values().stream().findFirst().get().get("currency.sign").toString();
            sbAmount.append(currencySign).append(amount.setScale(2));
        }
        Label totalLabelap = this.getControl("total_labelap");
        totalLabelap.setText(sb.toString());
        Label totalAmount = this.getControl("total_amount");
        totalAmount.setText(sbAmount.toString());
    }

    //打开费用下推页面移动页面
    private void openSelectDown() {
        // The page opened here returns the chosen target entity number as a string.
        FormModel formModel = new FormModel(PUSHMBPAGE, ResManager.loadKDString("移动端下推选择单据页面", "ExpensePoolListCardMobPlugin_1", "fi-er-formplugin", new Object[0]), "5", true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        // The callback id must equal PUSHMBPAGE for closedCallBack to run the push branch.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PUSHMBPAGE));
        formShowParameter.setCustomParam("checkRightAppId", "exp");
        // A default app id is set only when FormModel left it unset.
        if (formShowParameter.getAppId() == null) {
            formShowParameter.setAppId("18X6P1ZSXS44");
        }

        this.getView().showForm(formShowParameter);
    }

    //回调事件
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Three action ids are handled: the push page, the expense main page and the list refresh
        // after a record form closes.
        String actionId = closedCallBackEvent.getActionId();
        /*
         * 回调处理费用记录单下推功能
         */
        if (StringUtils.equals(actionId, PUSHMBPAGE)) {
            //目标单据
            Object returnObj = closedCallBackEvent.getReturnData();
            // A non-string or blank result means no target was chosen, and the user sees an error
            // message instead of a push.
            if (returnObj instanceof String && StringUtils.isNotBlank(returnObj)) {
                BotpPushParam bdp = new BotpPushParam();
                bdp.setSourceEntityNumber("er_expense_recordbill");
                BillList recordList = this.getControl("recordlist");
                ListSelectedRowCollection listSelectedRow = recordList.getSelectedRows();
                // Wraps the current selection as a List for the push parameter, which
                // pushReimburse passes into the push arguments.
                List<ListSelectedRow> selectedRows = listSelectedRow.subList(0, listSelectedRow.size());
                bdp.setSelectedRows(selectedRows);
                // Fills bdp with the success flag and either the conversion result or a message to
                // show.
                pushReimburse("er_expense_recordbill", returnObj.toString(), bdp);
                if (bdp.isSuccess()) {
                    // The grid trip-reimbursement target is opened through its mobile form id;
                    // buildPushArgs maps the same id to "er_tripreimbursebill" for the conversion.
                    if (StringUtils.equals("er_tripreimbill_grid", returnObj.toString())) {
                        bdp.getPushConvertResult().setTargetMobFormId("er_tripreim_grid_mb");
                    }
                    Push.showTargetBill(this.getView(), bdp.getPushArgs(), bdp.getPushConvertResult(), false);
                } else {
                    this.getView().showMessage(bdp.getCloseCallBackInfo());
                }
            } else {
                this.getView().showMessage(ResManager.loadKDString("没有指定目标单据或者源单，请联系管理员查看问题。", "ExpensePoolListCardMobPlugin_8", "fi-er-formplugin", new Object[0]));
            }
            /*
             *  回调处理移动端费用开单功能
             */
        }else if (StringUtils.equals(actionId, "er_expense_main_page")) {
            // The returned map marks the tapped image by key: "jcl_img" opens the trip record
            // form, "jfy_img" the expense record form.
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                if (returnData.containsKey("jcl_img")) {
                    MobileBillShowParameter mfspJcl = new MobileBillShowParameter();
                    // Both record forms close with "listmainrefresh", which triggers the refresh
                    // branch below.
                    mfspJcl.setCloseCallBack(new CloseCallBack(this, "listmainrefresh"));
                    mfspJcl.setAppId("exp");
                    mfspJcl.setFormId("er_trip_recordbill_mob");
                    mfspJcl.getOpenStyle().setShowType(ShowType.Floating);
                    mfspJcl.setCaption(ResManager.loadKDString("记差旅", "ExpensePoolListCardMobPlugin_2", "fi-er-formplugin", new Object[0]));
                    this.getView().showForm(mfspJcl);
                } else if (returnData.containsKey("jfy_img")) {
                    MobileBillShowParameter mfsp = new MobileBillShowParameter();
                    mfsp.setCloseCallBack(new CloseCallBack(this, "listmainrefresh"));
                    mfsp.setAppId("exp");
                    mfsp.setFormId("er_expense_recordbill_mob");
                    mfsp.getOpenStyle().setShowType(ShowType.Floating);
                    mfsp.setCaption(ResManager.loadKDString("记费用", "ExpensePoolListCardMobPlugin_3", "fi-er-formplugin", new Object[0]));
                    this.getView().showForm(mfsp);
                }
            }
            /*
             * 刷新容器
             */
        } else if (StringUtils.equals(actionId, "listmainrefresh")) {
            // Reloads the list so records created in the floating form appear.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){

    }

    public void returnDrawSelected() {
        // A JSONObject parameter is converted to BotpDrawParam and the current selection is
        // attached before returning it; in every case the view then closes.
        Object obj = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        if (obj instanceof JSONObject) {
            BotpDrawParam bdParam = ((JSONObject) obj).toJavaObject(BotpDrawParam.class);
            BillList recordList = this.getControl("recordlist");
            ListSelectedRowCollection selectedRowsColl = recordList.getSelectedRows();
            bdParam.setSelectedRowsColl(selectedRowsColl);
            this.getView().returnDataToParent(bdParam);
        }
        this.getView().close();
    }

    //判断所有选中的费用币别是否相同
    public boolean isAllSameCurrency(BillList recordList){
        // Returns true when the selected records have at most one distinct "targetbillcurrency";
        // an empty selection yields an empty set and thus true.
        ListSelectedRowCollection listSelectedRow = recordList.getSelectedRows();
        QFilter qf = new QFilter("id", "in", listSelectedRow.getPrimaryKeyValues());
        DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "targetbillcurrency", new QFilter[]{qf});
        Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate).map(item -> item.getDynamicObject("targetbillcurrency")).collect(Collectors.toSet());
        if(currencyIdSet.size()>1){
            return false;
        }
        return true;
    }

    /*
     *移动端费用下推功能
     */
    private void pushReimburse(String srcName, String tarName, BotpPushParam bdp) {
        // The arguments are stored on bdp so closedCallBack can pass them to showTargetBill
        // together with the conversion result.
        PushArgs pushArgs = this.buildPushArgs(srcName, tarName, bdp.getSelectedRows());
        bdp.setPushArgs(pushArgs);
        String appId = pushArgs.getAppId();
        // Falls back to the same default app id as openSelectDown when the arguments carry none.
        if (StringUtils.isBlank(appId)) {
            pushArgs.setAppId("18X6P1ZSXS44");
        }
        ConvertOperationResult pushConvertResult = ConvertServiceHelper.push(pushArgs);
        // Success needs at least one cached target page; exactly one page can be opened on mobile,
        // while several pages turn into a failure message pointing to the PC client.
        if (pushConvertResult.isSuccess() && !pushConvertResult.getCachePageIds().isEmpty()) {
            if (pushConvertResult.getCachePageIds().size() == 1) {
                bdp.setSuccess(true);
                bdp.setPushConvertResult(pushConvertResult);
            } else {
                bdp.setSuccess(false);
                bdp.setCloseCallBackInfo(ResManager.loadKDString("选择的数据会下推生成多张单据，请到PC端进行操作。", "ExpensePoolListCardMobPlugin_9", "fi-er-formplugin", new Object[0]));
            }
        } else {
            // On conversion failure the service's own message is what the user sees.
            bdp.setSuccess(false);
            bdp.setCloseCallBackInfo(pushConvertResult.getMessage());
        }

    }

    private PushArgs buildPushArgs(String srcName, String tarName, List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcName);
        // Only the grid trip-reimbursement target is remapped and given a fixed conversion rule
        // id; other targets pass through unchanged with no rule id set.
        if (tarName.equals("er_tripreimbill_grid")) {
            tarName = "er_tripreimbursebill";
            pushArgs.setRuleId("1321563225497779200");
        }

        pushArgs.setTargetEntityNumber(tarName);
        pushArgs.setSelectedRows(selectedRows);
        return pushArgs;
    }

}
