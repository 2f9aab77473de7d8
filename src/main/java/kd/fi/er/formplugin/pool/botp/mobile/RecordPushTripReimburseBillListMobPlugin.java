/*
 * Lets a mobile trip reimbursement bill pull expense records in through a BOTP draw. Clicking the
 * recordpooldraw control opens a card list for choosing records. The list gets a BotpDrawParam
 * holding ids already linked, plus currency, applicant and cost company. When that list closes
 * under the same action id and returns a BotpDrawParam, the rows are drawn with the first enabled
 * rule whose Chinese name contains "上拉", and the first converted bill is pushed into the model.
 * Expense rows from any extra trip rows are then copied under trip row 0, and the extra trip rows
 * are deleted. Applier and existing trip entries are read from the parent view's model, so the
 * form must be opened from a parent form.
 */
package kd.fi.er.formplugin.pool.botp.mobile;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 移动端差旅报销单从费用记录拉取数据
 */
public class RecordPushTripReimburseBillListMobPlugin extends AbstractMobBillPlugIn {

    private static final Log logger = LogFactory.getLog(RecordPushTripReimburseBillListMobPlugin.class);

    /**
     * Key of the draw control; only clicks on this key are handled.
     */
    private static final String RECORDPOOLDRAW = "recordpooldraw";
    /**
     * Form number of the record list, also used as the close-callback action id that routes the
     * list's return data back here.
     */
    private static final String RECORDLIST = "er_trip_pool_list_card_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() never receives events from the draw control.
        addClickListeners(new String[]{RECORDPOOLDRAW});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case RECORDPOOLDRAW:
                // Assumes tripentry has at least one row; the push-changed flag is set on row 0
                // before the list opens.
                DynamicObject formDataEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0);
                formDataEntity.getDataEntityState().setPushChanged(true);
                openSelectRecordList();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids are ignored, as is any return value that is not a BotpDrawParam,
        // including null.
        if (StringUtils.equals(actionId, RECORDLIST)) {
            Object returnObj = closedCallBackEvent.getReturnData();
            if (returnObj instanceof BotpDrawParam) {
                BotpDrawParam bdp = (BotpDrawParam) returnObj;
                drawRecordToDaily(bdp);
            }
        }
    }

    /**
     * 打开选择费用记录列表页面
     */
    private void openSelectRecordList() {
        BotpDrawParam bdp = new BotpDrawParam();
        bdp.setSourceEntityNumber("er_expense_recordbill");
        bdp.setTargetEntityNumber("er_tripreimbursebill");
        // Record ids already referenced by this bill or its parent are passed so the list can
        // filter them out.
        bdp.setSrcSelectedRecordId(getFilterBill());

        FormModel formModel = new FormModel(RECORDLIST, ResManager.loadKDString("选择费用记录",
                "RecordPushTripReimburseBillListMobPlugin_0",
                "fi-er-formplugin", new Object[0]), "5", true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, RECORDLIST));
        formShowParameter.setCustomParam("botpDrawParam", bdp);
        formShowParameter.setCustomParam("checkRightAppId", "exp");
        // The fixed app id is used only when the show parameter has none of its own.
        if (formShowParameter.getAppId() == null) {
            formShowParameter.setAppId("18X6P1ZSXS44");
        }

        // Default new-bill data for the current user supplies the company used to read parameters;
        // it may be null.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
        Long company = (Long) billMap.get("company");
        // The trip currency is passed only when the company parameter shows currency on trip rows.
        // In that case tripcurrency must be set, since getPkValue is called on it.
        if (SystemParamterUtil.getIsCurrencyShowinTripentry(company)) {
            DynamicObject tripcurrency = (DynamicObject) getModel().getValue("tripcurrency");
            formShowParameter.setCustomParam("currencyId", tripcurrency.getPkValue());
        }
        // The applicant comes from the parent view's model, not from this mobile model.
        DynamicObject applicant = (DynamicObject) getView().getParentView().getModel().getValue("applier");
        formShowParameter.setCustomParam("applicant", applicant.getPkValue());

        // Falls back to the current org when the default data has no company, so the parameter
        // lookup below always gets an org.
        company = (company != null) ? company : RequestContext.get().getOrgId();
        String isShowType = (String) ErCommonUtils.getEMParameter(company, "expensesassumeshowtypes");
        DynamicObject entryCostCompany;
        // A parameter value of "1" takes the cost company from the current trip row's
        // entrycostcompany. Any other value, including null, uses the header costcompany. Either
        // way, it is passed only when non-empty.
        if (StringUtils.equals("1", isShowType)) {
            int currentRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
            entryCostCompany = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(currentRowIndex).getDynamicObject("entrycostcompany");
        } else {
            entryCostCompany = getModel().getDataEntity(true).getDynamicObject("costcompany");
        }
        if (ObjectUtils.isNotEmpty(entryCostCompany)) {
            formShowParameter.setCustomParam("costCompany", entryCostCompany.getPkValue());
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 过滤已关联的费用记录
     */
    protected Set<Long> getFilterBill() {
        // Collects wbsrcbillid from the expense entries of every trip row, in both the parent
        // model and this model. The set merges duplicates. If this model has no trip rows, the
        // method returns an empty set at once, without adding the parent's ids.
        Set<Long> srcRecordId = Sets.newHashSet();
        IDataModel parenView = this.getView().getParentView().getModel();
        DynamicObjectCollection itemColl = parenView.getEntryEntity("tripentry");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tripentry");
        if (entryEntity == null || entryEntity.size() < 1) {
            return srcRecordId;
        }
        for (DynamicObject row : itemColl) {
            DynamicObjectCollection entryentity = (DynamicObjectCollection) row.get("entryentity");
            srcRecordId.addAll(entryentity.stream().map(item -> item.getLong("wbsrcbillid")).collect(Collectors.toSet()));
        }
        for (DynamicObject row : entryEntity) {
            DynamicObjectCollection entryentity = (DynamicObjectCollection) row.get("entryentity");
            srcRecordId.addAll(entryentity.stream().map(item -> item.getLong("wbsrcbillid")).collect(Collectors.toSet()));
        }
        return srcRecordId;
    }


    /**
     * 将选择的费用记录拉取至差旅报销单
     */
    private void drawRecordToDaily(BotpDrawParam bdp) {
        IDataModel model = this.getModel();
        ListSelectedRowCollection selectedRowsColl = bdp.getSelectedRowsColl();
        String sourceEntityNumber = bdp.getSourceEntityNumber();
        String targetEntityNumber = bdp.getTargetEntityNumber();
        // Any trip reimbursement variant is mapped to er_tripreimbursebill, so rules are looked up
        // against that base bill.
        if (ErEntityTypeUtils.isTripReimburseBill(targetEntityNumber)) {
            targetEntityNumber = "er_tripreimbursebill";
        }
        // ruleId is null when no enabled "上拉" rule exists; it is passed to DrawArgs unchanged.
        String ruleId = getRuleId(sourceEntityNumber, targetEntityNumber);
        String targetPageId = this.getView().getPageId();
        // The target page id ties the draw to this page's model data.
        DrawArgs drawArg = new DrawArgs(sourceEntityNumber, targetEntityNumber, ruleId, selectedRowsColl, targetPageId);
        drawArg.setAppId("18X6P1ZSXS44");
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArg);
        List<DynamicObject> dataEntitysDyn = new ArrayList<>();
        // Target objects are loaded only on success, with referenced data filled through
        // BusinessDataReader. The result is released right after loading.
        if (result.isSuccess()) {
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }
            };
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) this.getModel().getDataEntityType());
            dataEntitysDyn.addAll(dataEntitys);
            result.release(refProvider, (BillEntityType) this.getModel().getDataEntityType());
        }
        // Only the first converted bill is pushed, and any further ones are dropped. If the draw
        // fails or yields nothing, the bill is left unchanged.
        if (!dataEntitysDyn.isEmpty()) {
            ((IBillModel) model).push(dataEntitysDyn.get(0));
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }
            };
            // A page-scoped model cache is built with the same reference provider and released
            // straight after the push.
            RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) getModel().getDataEntityType(), getView().getPageId());
            modelCache.release();

            DynamicObjectCollection tripentrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");

            // A push with no trip rows is logged and abandoned before any merging or deletion.
            if (CollectionUtils.isEmpty(tripentrys)) {
                logger.error("RecordPushTripReimburseBillListMobPlugin botp 转换错误,行程明细为空!");
                return;
            }

            // startdate and enddate are taken from trip row 0 only. They become the trip dates of
            // every expense row merged in below.
            if (tripentrys.size() > 1) {
                Object startdate = tripentrys.get(0).get("startdate");
                Object enddate = tripentrys.get(0).get("enddate");
                // Starts at 1, so row 0's own expense rows stay in place and only those of later
                // trip rows are appended.
                for (int i = 1; i < tripentrys.size(); i++) {
                    DynamicObject tripentry = tripentrys.get(i);
                    DynamicObjectCollection entryentitys = (DynamicObjectCollection) tripentry.get("entryentity");
                    for (int j = 0; j < entryentitys.size(); j++) {
                        // The new row is created under the current trip row. The code below
                        // assumes that row is row 0, since it addresses parent index 0.
                        int index = model.createNewEntryRow("entryentity");
                        DynamicObject entryentity = entryentitys.get(j);
                        // Copies every property by name except seq and id. seq is left as assigned
                        // to the new row; id is set directly further down.
                        entryentity.getDynamicObjectType().getProperties().forEach(prop -> {
                            String propName = prop.getName();
                            if (propName.equalsIgnoreCase("seq")
                                    || propName.equalsIgnoreCase("id")) {
                                return;
                            }
                            model.setValue(propName, entryentity.get(propName), index);
                        });
                        // These values are read before being assigned again below, where they are
                        // set against parent row 0 explicitly. mulseatgrade is cloned so the new
                        // row does not share the source row's object.
                        Object taxamount = entryentity.get("taxamount");

                        Object orientryamount = entryentity.get("orientryamount");
                        Object airportconstructionfee = entryentity.get("airportconstructionfee");
                        Object mulseatgrade = ObjectUtils.clone(entryentity.get("mulseatgrade"));
                        Object wbsrcbillid = entryentity.get("wbsrcbillid");
                        Object entrycurrency = entryentity.get("entrycurrency");
                        Object taxrate = entryentity.get("taxrate");

                        // id is skipped by the property copy, so it is written straight onto the
                        // data entity. The merged row keeps the source row's id.
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(index).set("id", entryentity.get("id"));
                        // Currency and amount are first set to null and 0. The source values
                        // assigned next are then a change from a different value.
                        model.setValue("entrycurrency", null, index, 0);
                        model.setValue("orientryamount", 0, index, 0);
                        model.setValue("entrycurrency", entrycurrency, index, 0);
                        model.setValue("orientryamount", orientryamount, index, 0);
                        model.setValue("airportconstructionfee", airportconstructionfee, index, 0);
                        model.setValue("mulseatgrade", mulseatgrade, index, 0);
                        model.setValue("wbsrcbillid", wbsrcbillid, index, 0);
                        model.setValue("taxrate", taxrate, index, 0);
                        model.setValue("taxamount", taxamount, index, 0);
                        //行程明细里开始/结束时间 与行程明细子级关联
                        model.setValue("trip2startdate", startdate, index, 0);
                        model.setValue("trip2enddate", enddate, index, 0);
                    }
                }
                // 用第一行的结束时间重置
                this.getModel().setValue("enddate", null, 0);
                this.getModel().setValue("enddate", enddate, 0);
            }

            // 其余行程行已并入第一行，删除之
            int[] tripsize = new int[tripentrys.size() - 1];
            for (int i = 1; i < tripentrys.size(); i++) {
                tripsize[i - 1] = i;
            }
            // Called with the row indices that are about to be deleted, before the deletion
            // happens.
            InvoiceUtils.outLog(model, "tripentry", tripsize);
            this.getModel().deleteEntryRows("tripentry", tripsize);
            // Refreshes the trip entry grid so the removed rows and merged expense rows are shown.
            this.getView().updateView("tripentry");
        }
    }

    /**
     * 获取上拉转换规则id
     */
    private String getRuleId(String sourceEntityNumber, String targetEntityNumber) {
        // Rules are checked in the order the cache returns them. The first enabled one whose zh_CN
        // name contains "上拉" wins, and null is returned when none matches.
        List<ConvertRuleElement> loadRules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        if (!loadRules.isEmpty()) {
            for (ConvertRuleElement rule : loadRules) {
                // 取名称含“上拉”的启用规则
                if (rule.isEnabled() && rule.getName().getLocaleValue_zh_CN().contains("上拉")) {
                    return rule.getId();
                }
            }
        }
        return null;
    }


    /**
     * Recomputes the write-off entries between beginInit and endInit, then refreshes labels,
     * totals and page rules from the results.
     */
    protected void refreshAccount() {
        IDataModel model = this.getModel();
        String writeOffType = null;
        model.beginInit();
        // The write-off type is read once and reused by every helper below, including
        // refreshReceiveAmount after endInit.
        writeOffType = (String) model.getValue("writeofftype");
        WriteOffMoneyUtils.sortWriteOffEntry(getView());
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, getView());
        // Only for the ORGI_WO write-off type, each writeoffmoney row converts accloanamount into
        // curraccloanamount using that row's rate and quote type. Each writeoffapply row likewise
        // converts reimbursedamount into reimbursedcurramount.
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

        CommonUtilHelper.setWriteOffAmountLable(model, this.getView());
        // The offset total is computed after endInit, so it reflects the recalculated write-off
        // rows.
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, getView());
        model.setValue("totaloffsetamount", totalOffsetAmount);
        WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());
        CommonViewControlUtil.expensePageRules(model, this.getView());
        CommonViewControlUtil.setExpenseAmount(model, this.getView());
    }

}
