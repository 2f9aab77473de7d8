/*
 * Mobile prepayment bill plug-in that pulls source data into the bill. Its buttons open floating
 * selection forms for project bills, contract payment items or contracts, passing the company,
 * payer and already-linked source entry ids as custom parameters. Each selection form's
 * close-callback action id is routed by closedCallBack to callRleAfterClosedCallBack. That method
 * runs a BOTP draw with a fixed conversion rule, pushes the drawn bills into the model, then
 * recalculates amounts and contract write-off data. Binding picks which write-off column each
 * contract card row shows from the company's er010 parameter. Deleting rows refreshes expense
 * totals, or unlocks the contract area once the contract entry is empty.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.mobile.util.model.KeyVisibleControl;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 预付单（移动端）
 */
public class PrePayMobEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Field keys that afterBindData re-enables on every bind.
     */
    private static String BILLPAYERTYPE = "billpayertype";
    private static String PAYER_FLEX = "payer_flex";
    private static final String projectFromId = "er_draw_project_mb";
    private static final String contractFromId = "er_draw_contractitem_mb";
    private static final String reimcontractFromId = "er_draw_contract_mb";

    /**
     * Only controls registered here reach click(); each of these six keys has its own branch
     * there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 绑定点击事件的监听注册
        this.addClickListeners(new String[]{"btn_project_add", "btn_contract_add", "btn_reimcontract_add", "btn_concontract_add", "label_conract_delete", "label_contract_done"});
    }
    /**
     * Dispatches on the clicked control's key. Each "add" branch builds a floating form with a
     * close callback whose action id closedCallBack later matches.
     */
    @Override
    public void click(EventObject evt) {// 点击事件
        super.click(evt);

        // 获取控件的key
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Both objects are filled only by whichever branch runs and are sent with the form it
        // opens.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap<>(16);




        IDataModel model = this.getModel();

        // 已存在分录
        DynamicObjectCollection expCollection = model.getEntryEntity("expenseentryentity");
        // Collects the distinct source entry ids already drawn into expense rows, so the selection
        // form knows which entries are linked. For example, rows with wbsrcentryid 5, 5 and 7 give
        // [5, 7]. The contract branches replace this with contract-entry ids.
        Long[] entrySourceIds = null;
        if (expCollection != null) {
            entrySourceIds = expCollection.stream().map(row -> row.getLong("wbsrcentryid")).distinct().toArray(Long[]::new);
        }
        if ("btn_project_add".equals(key)) {// 新增项目
            // 开启供应商过滤时，必须先选择往来单位
            if (this.isFilterSup() && getModel().getValue("billpayerid") == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PrePayMobEdit_0", "fi-er-formplugin", new Object[0]));
                // The cancel flag is set only when the event is a BeforeClickEvent; otherwise the
                // branch simply returns without opening the form.
                if (evt instanceof BeforeClickEvent) {
                    ((BeforeClickEvent)evt).setCancel(true);
                }
                return;
            }
            showParameter.setFormId("er_draw_project_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_project_bill"));
            showParameter.setAppId("1GARA29DA8+R");
            customParam.put("entrySourceIds" , Arrays.stream(entrySourceIds).toArray());
            customParam.put("sourceFormid", "projectBill");
            customParam.put("costCompany", ErCommonUtils.getPk(getModel().getValue("costcompany")));
            customParam.put("company", ErCommonUtils.getPk(getModel().getValue("company")));
            customParam.put("applierId", ErCommonUtils.getPk(getModel().getValue("applier")));
            customParam.put("formId", this.getView().getEntityId());
            customParam.put("billpayerid", ErCommonUtils.getPk(getModel().getValue("billpayerid")));
            customParam.put("billpayertype", getModel().getValue("billpayertype"));

            // Restricts the offered source rows to the bill's own currency. The filter is
            // serialized because custom parameters carry it as a string.
            QFilter ruleFilter = new QFilter("currency", "=", ErCommonUtils.getPk(model.getValue("currency")));
            customParam.put("customFilterStr", ruleFilter.toSerializedString());

            showParameter.setCustomParams(customParam);
            this.getView().showForm(showParameter);
        } else if ("btn_contract_add".equals(key)) {//新增款项
            // The payer is read as a DynamicObject because its "number" (not its primary key) is
            // passed on as applierid below.
            DynamicObject applier = (DynamicObject) model.getValue("billpayerid");

            // 开启供应商过滤时，必须先选择往来单位
            if (this.isFilterSup()) {
                if (applier == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PrePayMobEdit_0", "fi-er-formplugin", new Object[0]));
                    return;
                }
            }
            showParameter.setFormId("er_draw_contractitem_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_contract_bill"));
            showParameter.setAppId("1GARA29DA8+R");
            customParam.put("entrySourceIds" , Arrays.stream(entrySourceIds).toArray());

            customParam.put("sourceFormid", "contractBill");
            customParam.put("costCompany", ErCommonUtils.getPk(getModel().getValue("costcompany")));
            customParam.put("company", ErCommonUtils.getPk(getModel().getValue("company")));
            if (applier != null) {
                customParam.put("applierid", applier.get("number"));
            }
            // Only payment items with an unpaid amount above zero, on contracts whose status
            // number is "04", are offered.
            QFilter botpFilter = new QFilter("unpaidamt", ">", 0);
            botpFilter =  botpFilter.and("contract.contractstatus.number","in","04");
            customParam.put("customFilterStr", botpFilter.toSerializedString());
            showParameter.setCustomParams(customParam);
            this.getView().showForm(showParameter);
        } else if ("label_conract_delete".equals(key)) {//款项删除
            // Delete passes TRUE and done passes FALSE. afterDeleteEntry makes the same FALSE call
            // when the contract entry becomes empty.
            CommonViewControlUtil.contractPageRule(model, this.getView(), Boolean.TRUE);
        }  else if ("label_contract_done".equals(key)) {//款项完成
            CommonViewControlUtil.contractPageRule(model, this.getView(), Boolean.FALSE);
        } else if ("btn_reimcontract_add".equals(key) || "btn_concontract_add".equals(key)) {// 新增合同
            DynamicObjectCollection contractCollection = model.getEntryEntity("contractentry");
            Long[] sourceIds = null;
            DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
            // Unlike the other add branches, a payer is required here whether or not supplier
            // filtering is on.
            if (billpayer == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PrePayMobEdit_0", "fi-er-formplugin", new Object[0]));
                return;
            }
            showParameter.setFormId("er_draw_contract_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setAppId("1GARA29DA8+R");
            if ("btn_concontract_add".equals(key)) {
                showParameter.setCloseCallBack(new CloseCallBack(this, "select_concontract_bill"));
                customParam.put("frameworkcontract", Boolean.TRUE);
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "select_reimcontract_bill"));
                customParam.put("frameworkcontract", Boolean.FALSE);
            }

            // For contracts, the linked ids come from the contract entry: its source entry ids
            // replace the expense-based ones, and the contract ids are sent as sourceIds.
            if (contractCollection != null) {
                entrySourceIds = contractCollection.stream().map(row -> row.getLong("contractsrcentryid")).distinct().toArray(Long[]::new);
                sourceIds = contractCollection.stream().map(row -> row.getLong("contractsid")).distinct().toArray(Long[]::new);
            }
            customParam.put("entrySourceIds" , Arrays.stream(entrySourceIds).toArray());
            customParam.put("sourceIds" , Arrays.stream(sourceIds).toArray());
            customParam.put("sourceFormid", "reimcontractBill");
            customParam.put("costCompany", ErCommonUtils.getPk(model.getValue("costcompany")));
            customParam.put("company", ErCommonUtils.getPk(model.getValue("company")));
            customParam.put("applier", ErCommonUtils.getPk(model.getValue("applier")));
            customParam.put("billpayer", ErCommonUtils.getPk(billpayer));
            showParameter.setCustomParams(customParam);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * Reads a system parameter keyed by the primary key of the bill's company.
     */
    private boolean isFilterSup() {
        Long company = ErCommonUtils.getPk(getModel().getValue("company"));
        return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
    }
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        IFormView thisview = this.getView();
        IDataModel model = this.getModel();

        // Payer type and payer flex fields are made editable again on every bind.
        thisview.setEnable(true, new String[] { BILLPAYERTYPE, PAYER_FLEX});
        KeyVisibleControl control = new KeyVisibleControl(thisview);

        // 动态显示款项中关联合同产生的冲销金额/冲销原币金额
        CardEntry accountCard = thisview.getControl("contractentry");
        int accountEntrySize = model.getEntryRowCount("contractentry");
        // For each contract card row, exactly one write-off field is shown. When er010 is "1",
        // contractwriteoff is visible and contractcurrwriteoff is hidden; any other value,
        // including null, gives the reverse. With no contract rows the loop does nothing.
        for (int i = 0; i < accountEntrySize; i++) {
            String writeOffType = (String)ErCommonUtils.getEMParameter( ErCommonUtils.getPk(model.getValue("company")),
                    "er010");
            if ("1".equals(writeOffType)) {
                accountCard.setChildVisible(true, i, new String[]{"contractwriteoff"});
                accountCard.setChildVisible(false, i, new String[]{"contractcurrwriteoff"});
            } else {
                accountCard.setChildVisible(true, i, new String[]{"contractcurrwriteoff"});
                accountCard.setChildVisible(false, i, new String[]{"contractwriteoff"});
            }
        }
        // Applies the view changes after the row visibility has been set.
        control.refreshView();
    }
    @Override
    public void afterCreateNewData(EventObject e) {// 新建单据时，将单据的往来类型带到借款分录上
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String billStatus = (String)model.getValue("billstatus");
        // Runs only when billstatus equals the string form of the ADDNEW status. It then copies
        // the bill's payer type onto every account entry row's payertype.
        if (Objects.equals(billStatus, String.valueOf(BillOperationStatus.ADDNEW.getValue()))) {
            String businessType = (String)model.getValue("billpayertype");
            DynamicObjectCollection accountColl = model.getEntryEntity("accountentry");
            for (DynamicObject account : accountColl) {
                account.set("payertype", businessType);
            }
        }
    }
    /**
     * Maps each selection action id to its source entity and conversion rule id; any other action
     * id is ignored. The two contract actions share the er_contractbill source but use different
     * rules.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        String actionId = e.getActionId();

        // 选择项目单
        if (StringUtils.equals(actionId, "select_project_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection) e.getReturnData();
            this.callRleAfterClosedCallBack(model, selectBill, "er_applyprojectbill", "1114510235038403584", "select_project_bill");
        } else if (StringUtils.equals(actionId, "select_contract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection) e.getReturnData();
            this.callRleAfterClosedCallBack(model, selectBill, "pmbs_contractpayitem", "1173155604500446208", "select_contract_bill");
        } else if (StringUtils.equals(actionId, "select_concontract_bill")) {// 选择框架合同单
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection) e.getReturnData();
            this.callRleAfterClosedCallBack(model, selectBill, "er_contractbill", "1615846206339334144", "select_concontract_bill");
        } else if (StringUtils.equals(actionId, "select_reimcontract_bill")) {// 选择非框架合同单
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection) e.getReturnData();
            this.callRleAfterClosedCallBack(model, selectBill, "er_contractbill", "1615871755120066560", "select_reimcontract_bill");
        }
    }
    /**
     * A null or empty selection returns before any draw or recalculation. The draw targets this
     * bill's own entity type with the given rule.
     */
    private void callRleAfterClosedCallBack(IDataModel model, ListSelectedRowCollection selectBill, String entityNumber, String RuleId, String actionId) {
        if (selectBill == null || selectBill.isEmpty()) {
            return;
        }
        DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityNumber, model.getDataEntityType().getName(), this.getView(), selectBill, RuleId);
        List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        // If the draw fails, resultList stays empty and no bill is pushed, but the post-processing
        // below still runs on the current model.
        if (result.isSuccess()) {
            BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType)model.getDataEntityType());
        }

        // Each drawn bill is merged into the model with IBillModel.push. For contract payment
        // items, expense rows are first recalculated into local currency.
        Iterator<DynamicObject> it = resultList.iterator();
        while(it.hasNext()) {
            DynamicObject bill = it.next();
            if (actionId.equals("select_contract_bill")){
                bill.getDynamicObjectCollection("expenseentryentity").stream().forEach(o ->{
                    BigDecimal exchangerate = (BigDecimal)o.get("exchangerate");
                    // 汇率为0时按1计算
                    if(exchangerate.compareTo(BigDecimal.ZERO) == 0){
                        o.set("exchangerate", new BigDecimal("1"));
                    }
                    // Local amount = expenseamount × exchangerate, rounded half up (mode 4) to the
                    // entry currency's amtprecision. For example, 10.125 × 1 with precision 2
                    // gives 10.13. The same value is stored in both currexpenseamount and
                    // expeapprovecurramount.
                    int amtprecision = ((DynamicObject) o.get("entrycurrency")).getInt("amtprecision");
                    BigDecimal expenseamount = ((BigDecimal) o.get("expenseamount"))
                            .multiply((BigDecimal)o.get("exchangerate")).setScale(amtprecision, 4);
                    o.set("currexpenseamount", expenseamount);
                    o.set("expeapprovecurramount", expenseamount);
                });
            }
            ((IBillModel)model).push(bill);
        }
        // The view is refreshed after all pushes, before the account-entry check below.
        this.getView().updateView();
        // 如果表体借款分录为空的话，新增一条
        int count = model.getEntryRowCount("accountentry");
        // Keeps at least one account entry row after drawing.
        if (count == 0){
            model.createNewEntryRow("accountentry");
        }
        //页面后处理
        // 累计领用金额、已兑现金额
        TempEncashAmountUtils.loan_refreshReceiveAmount(model);
        TempEncashAmountUtils.loan_getEncashedAmount(model);

        // 带出费用明细
        CommonViewControlUtil.expensePageRules(model, this.getView());
        CommonViewControlUtil.setExpenseAmount(model, this.getView());

        // 带出合同信息
        if ("select_concontract_bill".equals(actionId) || "select_reimcontract_bill".equals(actionId)
                || "select_project_bill".equals(actionId)) {
            PublicBillUtil.setExpContactInfo(model, this.getView());
            PublicBillUtil.calPreContractMoney(model, PrePayContractWriteOffFields.getInstance());

            // 初始化关联合同冲销原币金额
            String writeOffType = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")),
                    "er010");
            // When er010 is "1", each contract row's local write-off amount is refreshed from its
            // contractwriteoff value, matched by row index.
            if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry")>0) {
                DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
                for (int i = 0; i < contracts.size(); i++) {
                    PublicBillUtil.refreshContractCurrWriteAmount(model, contracts.get(i).getBigDecimal("contractwriteoff"), i);
                }
            }
            // Updates the write-off display after all contract rows have been recalculated.
            PublicBillUtil.updateContractWriteoffView(model, this.getView());
        }
    }
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int contractEntrySize;
        // Only expense-detail and contract entries are handled; deletions from any other entry
        // change nothing here.
        switch (name) {
            case "expenseentryentity": //费用明细
                CommonViewControlUtil.setExpenseAmount(model, view);
                break;
            case "contractentry"://款项信息
                contractEntrySize = model.getEntryRowCount("contractentry");
                // Only removing the last contract row unlocks the contract fields; partial
                // deletions leave them unchanged.
                if (contractEntrySize == 0) {
                    // 解锁合同信息,发生变化字段
                    CommonViewControlUtil.contractPageRule(model, view, Boolean.FALSE);
                }
                break;
        }
    }

}
