/*
 * Lets a mobile reimbursement bill pull expense records in through a BOTP draw, and recalculates
 * amounts on bills created by a push. Clicking the recordpooldraw control opens a selection list
 * and passes it a BotpDrawParam holding the record ids already on the bill. When that list closes
 * under the same action id, closedCallBack takes the returned param and drawRecordToDaily runs the
 * draw. It then pushes the first converted bill into the model and refreshes the view. For
 * push-changed bills, afterBindData re-sets the expense amounts so dependent values recompute,
 * then refreshAccount rebuilds write-off amounts and totals.
 */
package kd.fi.er.formplugin.pool.botp.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.model.FormModel;

public class RecordDrawReimburMobFormPlugin extends AbstractMobBillPlugIn {
    private static final String RECORDPOOLDRAW = "recordpooldraw";
    /**
     * Form number of the selection list, also used as the close-callback action id so that
     * closedCallBack only handles data returned by this list.
     */
    private final static String RECORDLIST = "er_expense_list_card_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this control gets a click listener here, so click only ever routes the
        // recordpooldraw key.
        this.addClickListeners(RECORDPOOLDRAW);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any key other than recordpooldraw falls to default and does nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case RECORDPOOLDRAW:
                openSelectRecordList();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 下推后的单据重新赋值金额，触发按汇率重算
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // The currency check only covers multi-currency daily or public reimbursement bills;
            // the source-type pass below runs for any push-changed bill.
            Boolean isCurrency = (Boolean) this.getModel().getValue("iscurrency");
            if (isCurrency) {
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                String entityId = this.getView().getEntityId();
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    int expEntryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
                    for (int index = 0; index < expEntryRowCount; index++) {
                        DynamicObject entryCurrency = (DynamicObject) this.getModel().getValue("entrycurrency", index);
                        BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate", index);
                        // 判断币别不同，且entryCurrency的exchangerate不为1，则强行setValue推一次。
                        if (entryCurrency != null && !Objects.equals(currency.getPkValue(), entryCurrency.getPkValue()) && BigDecimal.ONE.compareTo(exchangerate) != 0) {
                            // Writing zero and then the saved amount registers a change on the
                            // field, so the rate-based recalculation runs while the row ends with
                            // its original value, e.g. 100 becomes 0 and then 100 again.
                            BigDecimal amount = (BigDecimal) this.getModel().getValue("expenseamount", index);
                            this.getModel().setValue("expenseamount", BigDecimal.ZERO, index);
                            this.getModel().setValue("expenseamount", amount, index);
                        }

                    }
                }
            }
            // Rows whose source is an expense record or trip record bill get the same
            // zero-then-restore pass whatever their currency.
            if (this.getModel().getEntryEntity("expenseentryentity").getDynamicObjectType().getProperties().get("wbsrcbilltype") != null) { // 要保证字段不为null
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("expenseentryentity");
                // The collection index is used as the model row index, so this relies on the entry
                // collection and the model rows keeping the same order.
                for (int index = 0; index<entryColl.size(); index++) {
                    DynamicObject entryItem = entryColl.get(index);
                    String srcType = entryItem.getString("wbsrcbilltype");
                    if (ErEntityTypeUtils.isExpenseRecordBill(srcType) || ErEntityTypeUtils.isTripRecordBill(srcType)) {
                        BigDecimal amount = (BigDecimal) this.getModel().getValue("expenseamount", index);
                        this.getModel().setValue("expenseamount", BigDecimal.ZERO, index);
                        this.getModel().setValue("expenseamount", amount, index);
                    }
                }
            }
            // Runs after both amount passes so that write-off and totals are computed from the
            // recalculated expense amounts.
            refreshAccount();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A close with a different action id, or with no BotpDrawParam returned, starts no draw.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, RECORDLIST)) {
            Object returnObj = closedCallBackEvent.getReturnData();
            if (returnObj instanceof BotpDrawParam) {
                BotpDrawParam bdp = (BotpDrawParam) returnObj;
                drawRecordToDaily(bdp);
            }
        }
    }

    private void openSelectRecordList() {
        // The draw is always requested from expense record bills into daily reimbursement bills.
        BotpDrawParam bdp = new BotpDrawParam();
        bdp.setSourceEntityNumber("er_expense_recordbill");
        bdp.setTargetEntityNumber("er_dailyreimbursebill");
        DynamicObjectCollection itemColl = this.getModel().getEntryEntity("expenseentryentity");
        // Collecting into a set removes duplicate source ids when several expense rows come from
        // the same record, so the list gets each already-drawn record once.
        Set<Long> srcRecordId = itemColl.stream().map(item -> item.getLong("wbsrcbillid")).collect(Collectors.toSet());
        bdp.setSrcSelectedRecordId(srcRecordId);
        FormModel formModel = new FormModel(RECORDLIST, ResManager.loadKDString("选择费用记录", "RecordDrawReimburMobFormPlugin_0", "fi-er-formplugin", new Object[0]), "5", true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, RECORDLIST));
        formShowParameter.setCustomParam("botpDrawParam", bdp);
        formShowParameter.setCustomParam("checkRightAppId","exp");
        // The fixed app id is only filled in when the form model leaves the app id unset.
        if (formShowParameter.getAppId() == null) {
            formShowParameter.setAppId("18X6P1ZSXS44");
        }
        this.getView().showForm(formShowParameter);
    }

    private void drawRecordToDaily(BotpDrawParam bdp) {
        ListSelectedRowCollection selectedRowsColl = bdp.getSelectedRowsColl();
        String sourceEntityNumber = bdp.getSourceEntityNumber();
        String targetEntityNumber = bdp.getTargetEntityNumber();
        // Any target recognised as a daily reimbursement bill type is normalised to
        // er_dailyreimbursebill before the draw arguments are built.
        if(ErEntityTypeUtils.isDailyReimburseBill(targetEntityNumber)){
            targetEntityNumber = "er_dailyreimbursebill";
        }
        DrawArgs drawArgs = BotpDrawServiceUtil.buildDrawArgs(sourceEntityNumber,
                targetEntityNumber, getView(), selectedRowsColl);
        drawArgs.setAppId("18X6P1ZSXS44");
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArgs);

        List<DynamicObject> resultList = new ArrayList<>();
        // On a failed draw, resultList stays empty, so nothing is pushed, but updateView still
        // runs at the end.
        if(result.isSuccess()){
            BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) this.getModel().getDataEntityType());
        }
        if(!resultList.isEmpty()){
            ((IBillModel)this.getModel()).push(resultList.get(0));
            this.getModel().getDataEntity(true);
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }
            };
            // The cache is built for this page's id with a provider that loads reference data, and
            // is released right after the push.
            RedisModelCache modelCache = new RedisModelCache(refProvider,((BillEntityType) this.getModel().getDataEntityType()), this.getView().getPageId());
            modelCache.release();
        }
        this.getView().updateView();
    }

    /**
     * Recalculates write-off rows, the offset total, the receive amount and the amount display
     * from the current model values.
     */
    protected void refreshAccount() {
        IDataModel model = this.getModel();
        String writeOffType = null;
        // Sorting, write-off money and currency refreshes run between beginInit and endInit. The
        // label, total offset and page rules are set after endInit.
        model.beginInit();
        writeOffType = (String) model.getValue("writeofftype");
        WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, this.getView());
        // Only for the WriteOffTypeEnum.ORGI_WO type, compared ignoring case, is each loan and
        // application write-off row's currency amount refreshed from its own rate and quote-type
        // fields.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
            if (model.getEntryRowCount("writeoffmoney") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                    BigDecimal woAmount = (BigDecimal) model.getValue("accloanamount", i);
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate", "writeoffquotetype", i);
                }
            }
            if (model.getEntryRowCount("writeoffapply") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                    BigDecimal woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount", "applyexchangerate", "writeoffapplyquotetype", i);
                }
            }
        }
        model.endInit();
        CommonUtilHelper.setWriteOffAmountLable(model,this.getView());
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, this.getView());
        // totaloffsetamount is set after endInit, from the sum that ReimburseUtils computes from
        // the model and view.
        model.setValue("totaloffsetamount", totalOffsetAmount);
        WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());
        CommonViewControlUtil.expensePageRules(model, this.getView());
        CommonViewControlUtil.setExpenseAmount(model,getView());

        //暂付款
        if(model.getProperty("payamount")!=null) {
            // Skipped when the bill's type has no payamount property, so bills without that field
            // do not reach the label.
            WriteOffMoneyUtils.showPayAmount(model, (Label) this.getControl("label_account_amount"));
        }
    }
}
