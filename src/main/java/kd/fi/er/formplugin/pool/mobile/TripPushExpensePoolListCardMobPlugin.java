/*
 * Mobile list page over expense records (er_expense_recordbill) that either pushes the selected
 * records into a target bill or hands them back to the page that opened it for drawing. A
 * reimburse click is checked in beforeClick, then opens a page where the target bill type is
 * chosen. closedCallBack receives that type and calls pushReimburse, which builds PushArgs, runs
 * the conversion and records the outcome in a BotpPushParam. The selected rows of the "recordlist"
 * control are the shared state: the summary labels, the currency check, the push and the draw
 * return all read them when they run. The floating button opens a main page whose close result can
 * open record forms, and closing those refreshes the list.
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
 * 功能描述：移动端费用池列表下推及抽取插件
 */
public class TripPushExpensePoolListCardMobPlugin extends AbstractMobBillPlugIn {

    /**
     * 下推报销单按钮
     */
    private static final String BTNREIMBURSE = "btnreimburse";
    /**
     *下推选择单据页面
     */
    private static final String PUSHMBPAGE = "er_record_push_mb";
    /**
     *勾选框控件
     */
    private static final String IMAGEAP_SELECT = "imageap_select";

    /**
     * Counterpart of IMAGEAP_SELECT: it is hidden when the page is created, shown after
     * select-all, and clicking it clears the selection and swaps the two controls back.
     */
    private static final String IMAGEAP_ALL = "imageap_all";
    /*
     * 是否由抽取打开
     * */
    private static final String ISSHOWOFDRAW = "isshowofdraw";
    /*
     * 抽取按钮标识
     * */
    private static final String BTNDRAW = "btn_draw";

    /**
     * 注册UI事件监听器
     * @param e
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Both beforeClick and click dispatch on exactly these keys, so a new clickable control
        // must be added here and to their switch statements.
        this.addClickListeners(new String[]{BTNDRAW, BTNREIMBURSE, IMAGEAP_SELECT, IMAGEAP_ALL,"suspendbuttonap"});
    }

    /**
     * 新增数据之后处理
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The page starts in the "nothing selected" state, with only the select-all control
        // visible.
        getView().setVisible(Boolean.FALSE, new String[]{IMAGEAP_ALL});
        // A botpDrawParam custom parameter means the page was opened for drawing;
        // returnDrawSelected reads the same parameter later, and ISSHOWOFDRAW records the mode in
        // the model as "1".
        Object bdp = getView().getFormShowParameter().getCustomParam("botpDrawParam");
        if(bdp != null){
            this.getModel().setValue(ISSHOWOFDRAW,"1");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
         // Only the reimburse button is checked before its click; the other keys pass straight to
         // click.
         switch (key)  {
             case BTNREIMBURSE:
                 BillList recordList = (BillList) this.getControl("recordlist");
                 // With no selected rows the click is cancelled after the message, so the target
                 // selection page is not opened for an empty push.
                 if(recordList.getSelectedRows().isEmpty()) {
                     this.getView().showMessage(ResManager.loadKDString( "\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u8d39\u7528\u8bb0\u5f55\u3002", "TripPushExpensePoolListCardMobPlugin_0", "fi-er-formplugin",new Object[0]));
                     evt.setCancel(true);
                 }
                 if(!isAllSameCurrency((BillList) this.getControl("recordlist"))) {
                 }
                 break;
         }
    }

    /**
     * 二开点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTNREIMBURSE:
                // This only opens the target selection page; the push itself runs in
                // closedCallBack when that page returns.
                this.openSelectDown();
                break;
            case IMAGEAP_SELECT:
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                // 清选中行
                clientViewProxy.invokeControlMethod("recordlist", "clearSelRows");
                BillList selectRecordList = (BillList) this.getControl("recordlist");
                selectRecordList.selectAllRows();
                /*重新获取选中行*/
                selectRecordList.getSelectedRows();
                // The count and amount labels are recomputed from the new selection before the
                // toggle controls are swapped.
                this.isSelectImageap(selectRecordList);
                this.getView().setVisible(Boolean.FALSE, new String[]{IMAGEAP_SELECT});
                this.getView().setVisible(Boolean.TRUE, new String[]{IMAGEAP_ALL});
                this.getView().updateView();
                break;
            case IMAGEAP_ALL:
                BillList allRecordList = (BillList) this.getControl("recordlist");
                // After clearing, isSelectImageap sees zero rows, so the count label shows zero
                // and the amount label is emptied.
                allRecordList.clearSelection();
                isSelectImageap(allRecordList);
                this.getView().setVisible(Boolean.TRUE, new String[]{IMAGEAP_SELECT});
                this.getView().setVisible(Boolean.FALSE, new String[]{IMAGEAP_ALL});
                this.getView().updateView();
                break;
            case BTNDRAW:
                this.returnDrawSelected();
                break;
            case "suspendbuttonap":
                // Opened modally with action id "er_expense_main_page"; closedCallBack uses the
                // returned map to decide which record form to open next.
                OpenFormUtil.openMobileFormPage(this.getView(), ResManager.loadKDString("\u6211\u7684\u8d39\u7528", "TripPushExpensePoolListCardMobPlugin_1", "fi-er-formplugin",new Object[0]), "er_expense_main_page", ShowType.Modal, null, new CloseCallBack(this, "er_expense_main_page"));
                break;
            default:
        }
    }

    /**
     * Fills the two summary labels from the current selection. The count label is always set. The
     * amount label is set only when the loaded records hold exactly one distinct currency value,
     * for example three rows of 10.5, 20 and 4.25 in one currency show that currency's sign
     * followed by 34.75. With two currencies, or no rows, the amount text is empty.
     */
    private void isSelectImageap(BillList selectRecordList) {
        //获取费用池选中的单据
        ListSelectedRowCollection listSelectedRowCollection = selectRecordList.getSelectedRows();
        QFilter costcompanyNameFilter = new QFilter("id", "in", listSelectedRowCollection.getPrimaryKeyValues());
        DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "currency", new QFilter[]{costcompanyNameFilter});
        Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate).map(item -> item.getDynamicObject("currency")).collect(Collectors.toSet());
        StringBuilder sb = new StringBuilder();
        // The two branches differ only in the trailing separator character, which is added when at
        // least one row is selected so the count reads as leading into the amount.
        if(listSelectedRowCollection.size() == 0) {
            sb.append(ResManager.loadKDString("\u5df2\u9009", "TripPushExpensePoolListCardMobPlugin_2", "fi-er-formplugin", new Object[0])).append(listSelectedRowCollection.size()).append(ResManager.loadKDString("\u9879", "TripPushExpensePoolListCardMobPlugin_3", "fi-er-formplugin", new Object[0]));
        } else {
            sb.append(ResManager.loadKDString("\u5df2\u9009", "TripPushExpensePoolListCardMobPlugin_2", "fi-er-formplugin", new Object[0])).append(listSelectedRowCollection.size()).append(ResManager.loadKDString("\u9879", "TripPushExpensePoolListCardMobPlugin_3", "fi-er-formplugin", new Object[0])).append('\uff0c');
        }
        StringBuilder sbAmount = new StringBuilder();
        if(currencyIdSet.size() == 1) {
            // A second query loads amounts and the currency sign. The sign is taken from the first
            // record, which is valid because the set holds a single currency, and that set cannot
            // have one element unless at least one record was loaded.
            Map<Object, DynamicObject> recordbillDate = BusinessDataServiceHelper.loadFromCache("er_expense_recordbill", "expenseamount,currency.sign", new QFilter[]{costcompanyNameFilter});
            BigDecimal amount = recordbillDate.values().stream().map(e -> (BigDecimal) e.get("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            String currencySign = recordbillDate.values().stream().findFirst().get().get("currency.sign").toString();
            // The sum is written with two decimal places after the sign.
            sbAmount.append(currencySign).append(amount.setScale(2));
        }
        // An empty sbAmount clears the amount label, so a previous total does not remain after the
        // selection changes to mixed currencies.
        Label totalLabelap = (Label) this.getControl("total_labelap");
        totalLabelap.setText(sb.toString());
        Label totalAmount = (Label) this.getControl("total_amount");
        totalAmount.setText(sbAmount.toString());
    }


    /**
     * 打开下推列表弹框
     */
    private void openSelectDown() {
        // Builds the target selection page; its close callback is keyed by PUSHMBPAGE so
        // closedCallBack can route the returned target type.
        FormModel formModel = new FormModel(PUSHMBPAGE, ResManager.loadKDString("\u79fb\u52a8\u7aef\u4e0b\u63a8\u9009\u62e9\u5355\u636e\u9875\u9762", "TripPushExpensePoolListCardMobPlugin_4", "fi-er-formplugin", new Object[0]), "5", true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PUSHMBPAGE));
        formShowParameter.setCustomParam("checkRightAppId", "exp");
        // The fixed app id is applied only when the show parameter has none.
        if(formShowParameter.getAppId() == null)
            formShowParameter.setAppId("18X6P1ZSXS44");
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        // Three action ids are routed: the target selection page, the main page and the record
        // forms that refresh the list.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, PUSHMBPAGE)) {
            Object returnObj = closedCallBackEvent.getReturnData();
            // The returned value must be a non-blank String, because it is used as the target
            // entity number for the push; any other return shows the error message.
            if(returnObj instanceof String && StringUtils.isNotBlank(returnObj)) {
                BotpPushParam bdp = new BotpPushParam();
                bdp.setSourceEntityNumber("er_expense_recordbill");

                BillList recordList = (BillList) this.getControl("recordlist");
                // The selection is read when the callback runs, so rows changed while the pop-up
                // was open are the ones pushed.
                ListSelectedRowCollection listSelectedRow = recordList.getSelectedRows();
                List<ListSelectedRow> selectedRows = listSelectedRow.subList(0, listSelectedRow.size());
                bdp.setSelectedRows(selectedRows);
                // pushReimburse sets the success flag on bdp and, on success, the push args and
                // conversion result; on failure it sets the message shown below.
                pushReimburse("er_expense_recordbill", returnObj.toString(), bdp);
                if(bdp.isSuccess()) {
                    // Opens the generated bill using the same args and conversion result that the
                    // push produced.
                    Push.showTargetBill(this.getView(), bdp.getPushArgs(), bdp.getPushConvertResult(), false);
                } else {
                    this.getView().showMessage(bdp.getCloseCallBackInfo());
                }
            } else {
                this.getView().showMessage(ResManager.loadKDString("\u6ca1\u6709\u6307\u5b9a\u76ee\u6807\u5355\u636e\u6216\u8005\u6e90\u5355\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u67e5\u770b\u95ee\u9898\u3002", "TripPushExpensePoolListCardMobPlugin_5", "fi-er-formplugin", new Object[0]));
            }
        } else if(StringUtils.equals(actionId, "er_expense_main_page")) {
            // The main page is expected to return a map whose keys mark which entry was tapped;
            // null or other keys do nothing.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if(returnData != null) {
                if(returnData.containsKey("jcl_img")) {
                    //记差旅弹窗
                    MobileBillShowParameter mfspJcl = new MobileBillShowParameter();
                    // Both record forms close with "listmainrefresh", which triggers the list
                    // refresh handled below so new records appear.
                    mfspJcl.setCloseCallBack(new CloseCallBack(this, "listmainrefresh"));
                    mfspJcl.setAppId("exp");
                    mfspJcl.setFormId("er_trip_recordbill_mob");
                    mfspJcl.getOpenStyle().setShowType(ShowType.Floating);
                    mfspJcl.setCaption(ResManager.loadKDString("\u8bb0\u5dee\u65c5", "TripPushExpensePoolListCardMobPlugin_6", "fi-er-formplugin",new Object[0]));
                    getView().showForm(mfspJcl);
                } else if(returnData.containsKey("jfy_img")) {
                    //记费用单弹窗
                    MobileBillShowParameter mfsp = new MobileBillShowParameter();
                    mfsp.setCloseCallBack(new CloseCallBack(this, "listmainrefresh"));
                    mfsp.setAppId("exp");
                    mfsp.setFormId("er_expense_recordbill_mob");
                    mfsp.getOpenStyle().setShowType(ShowType.Floating);
                    mfsp.setCaption(ResManager.loadKDString("\u8bb0\u8d39\u7528", "TripPushExpensePoolListCardMobPlugin_7", "fi-er-formplugin",new Object[0]));
                    getView().showForm(mfsp);
                }
            }
        } else if(StringUtils.equals(actionId, "listmainrefresh")) {
            // Runs the "refresh" operation so the list reloads after a record form is closed.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 重写操作之前的操作
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    /**
     * 点击抽取之后做的业务
     */
    public void returnDrawSelected() {
        // The parameter is converted only when it is a JSONObject. Otherwise nothing is returned,
        // but the view still closes.
        Object obj = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        if(obj instanceof JSONObject) {
            BotpDrawParam bdParam = ((JSONObject) obj).toJavaObject(BotpDrawParam.class);
            BillList  recordList = (BillList) this.getControl("recordlist");
            ListSelectedRowCollection selectedRowsColl = recordList.getSelectedRows();
            //费用池列表选择行
            bdParam.setSelectedRowsColl(selectedRowsColl);
            this.getView().returnDataToParent(bdParam);
        }
        this.getView().close();
    }
    /**
     * 选中的费用池数据的币种是否相同
     * @param recordList
     */
    public boolean isAllSameCurrency(BillList recordList) {
        ListSelectedRowCollection listSelectedRow = recordList.getSelectedRows();
        QFilter qf = new QFilter("id", "in", listSelectedRow.getPrimaryKeyValues());
        DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "targetbillcurrency", new QFilter[]{qf});
        Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate).map(item -> item.getDynamicObject("targetbillcurrency")).collect(Collectors.toSet());
        if(currencyIdSet.size() > 1) {
            return false;
        }
        return true;
    }



    /**
     * 报销单下推
     * @param srcName
     * @param tarName
     * @param bdp
     */
    private void pushReimburse(String srcName, String tarName, BotpPushParam bdp) {
        // The outcome is a failure when the service fails or produces no cached page, a success
        // only with exactly one page, and a failure with a localized message when the rows would
        // produce more than one bill.
        PushArgs pushArgs = buildPushArgs(srcName, tarName, bdp.getSelectedRows());
        bdp.setPushArgs(pushArgs);
        // Falls back to the same fixed app id as openSelectDown when the built args carry none.
        String appId = pushArgs.getAppId();
        if(StringUtils.isBlank(appId))
            pushArgs.setAppId("18X6P1ZSXS44");
        ConvertOperationResult pushConvertResult = ConvertServiceHelper.push(pushArgs);
        if(!pushConvertResult.isSuccess() || pushConvertResult.getCachePageIds().isEmpty()) {
            bdp.setSuccess(false);
            bdp.setCloseCallBackInfo(pushConvertResult.getMessage());
        } else {
            // Only the single-page case stores the conversion result, which showTargetBill later
            // needs to open the bill.
            if(pushConvertResult.getCachePageIds().size() == 1) {
                bdp.setSuccess(true);
                bdp.setPushConvertResult(pushConvertResult);
            } else {
                bdp.setSuccess(false);
                bdp.setCloseCallBackInfo(ResManager.loadKDString("\u9009\u62e9\u7684\u6570\u636e\u4f1a\u4e0b\u63a8\u751f\u6210\u591a\u5f20\u5355\u636e\uff0c\u8bf7\u5230PC\u7aef\u8fdb\u884c\u64cd\u4f5c\u3002", "TripPushExpensePoolListCardMobPlugin_8", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Sets only the source, target and rows; every other push setting keeps its PushArgs default.
     */
    private PushArgs buildPushArgs(String srcName, String tarName, List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcName);
        pushArgs.setTargetEntityNumber(tarName);
        pushArgs.setSelectedRows(selectedRows);
        return pushArgs;
    }


    
}
