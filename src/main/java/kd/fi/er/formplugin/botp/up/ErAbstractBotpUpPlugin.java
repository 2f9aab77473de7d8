/*
 * Lets a bill form pull rows from upstream source bills through a modal selection form and the
 * BOTP draw service. beforeDoOperation catches the subclass's new-entry operation and cancels it.
 * After some checks it opens the selection form, with filters taken from the abstract getters.
 * closedCallBack then draws each selected source entity with its own rule, merges the converted
 * bills through mergeResult, pushes the result into the model and recalculates amounts.
 * afterDoOperation recalculates again after the subclass's delete-entry operation, and subclasses
 * supply the keys, filters, rule ids, merge and recalculation.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

public abstract class ErAbstractBotpUpPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    
    /**
     * Action id that links the selection form opened in beforeDoOperation to its handling in
     * closedCallBack, so both places must use this same value.
     */
    private static final String CLOSE_CALL_BACK = "selecebillback";
    private static final Log logger = LogFactory.getLog(ErAbstractBotpUpPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry) {
            NewEntry newEntry = (NewEntry) source;
            String operateKey = newEntry.getOperateKey();
            // Only the subclass's own new-entry key is caught; any other NewEntry operation runs
            // normally.
            if (getOperateKey().equalsIgnoreCase(operateKey)) {
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                boolean isOpen = true;
                // For a public reimbursement bill whose project setting is "2" and whose detail
                // type is project, checkProjectNo decides whether the selection form may open.
                if ("newaccentry".equals(operateKey) && ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()) && "2".equals(applyprojectbillRelated)) {
                    String detailtype = (String) this.getModel().getValue("detailtype");
                    if ("biztype_project".equals(detailtype)) {
                        isOpen = PublicBillUtil.checkProjectNo(getView());
                    }
                }
                //差旅费报销单单据类型为“费用”时提示必须录入差旅明细，否则生产转单报错
                else if ("newclearloanentry".equals(operateKey) && ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId()) && "1".equals(getModel().getValue("billkind"))
                        && CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先添加“差旅明细”。", "EM-W-422248", "fi-er-formplugin"));
                    isOpen =false;
                }
                // The operation is cancelled whenever the key matches, even when a check above
                // failed, so no blank row is ever added; rows arrive only through the draw in
                // closedCallBack.
                args.setCancel(true);
                if (isOpen) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("er_tripreimbure_botp");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK));
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCustomParam("filterbill", getFilterBill()); // Bound filter
                    formShowParameter.setCustomParam("writeofftype", getWriteType()); // Write off type
                    formShowParameter.setCustomParam("company", getCompany());
                    formShowParameter.setCustomParam("applier", getApplier());
                    formShowParameter.setCustomParam("filterentity", getFilterEntity());
                    formShowParameter.setCustomParam("relatedbiz", getHandleRelatedBiz());
                    formShowParameter.setCustomParam("costcompany", getCostCompany());
                    // Currency is only sent when the model has a currency field, so bills without
                    // one do not fail on getValue.
                    if(getModel().getProperty("currency") != null){
                        formShowParameter.setCustomParam("currency", ErCommonUtils.getPk(getModel().getValue("currency")));
                    }

                    formShowParameter.setCustomParam("org", getDept());
                    this.getView().showForm(formShowParameter);
                }
            }
        } else if (source instanceof DeleteEntry) {
            // The default handleDeleteEvt does nothing; a subclass may cancel the delete here
            // before it runs.
            handleDeleteEvt(args, source);
        }
        
    }

    /**
     * Maps the detail type to a related-business type for the selection form; the match ignores
     * case, so "BIZTYPE_PROJECT" gives "relatedtype_project". Non-public bills and unknown detail
     * types keep "relatedtype_other".
     */
    private String getHandleRelatedBiz() {

        MainEntityType entityType = this.getModel().getDataEntityType();
        String entityId = entityType.getName();

        String relatedBiz = "relatedtype_other";
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            if ("biztype_contract".equalsIgnoreCase(getDetailType())) {
                relatedBiz = "relatedtype_contract";
            } else if ("biztype_project".equalsIgnoreCase(getDetailType())) {
                relatedBiz = "relatedtype_project";
            } else if ("biztype_other".equalsIgnoreCase(getDetailType())) {
                relatedBiz = "relatedtype_other";
            }
        }

        return relatedBiz;
    }

    protected void handleDeleteEvt(BeforeDoOperationEventArgs args, Object source) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            String operateKey = deleteEntry.getOperateKey();
            // Amounts are recalculated only after the subclass's own delete key has run, once the
            // rows are already gone from the model.
            if (getDelelteOperateKey().equalsIgnoreCase(operateKey)) {
                recalculateAmount();
            }
        }
        
    }


    protected abstract String getDelelteOperateKey();


    protected abstract Object getApplier();


    protected abstract Long getCostCompany();


    protected abstract Long getCompany();


    /**
     * Returns whether the current write-off type is selected
     */
    protected abstract boolean getWriteType();


    /**
     * Get the operate key that opens the bill selection form
     */
    protected abstract String getOperateKey();


    /**
     * Get the id of the current organization
     */
    protected abstract Long getDept();


    /**
     * Get the already bound source bills mapped to their bound entry ids
     */
    protected abstract Map<Long, List<Long>> getFilterBill();

    /**
     * Default source entities offered for selection are trip requests and daily loans; subclasses
     * may override this.
     */
    protected List<String> getFilterEntity() {
        String[] entityArray = new String[] {"er_tripreqbill", "er_dailyloanbill"};
        return Arrays.asList(entityArray);
    }

    protected abstract String getDetailType();

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(CLOSE_CALL_BACK)) {
            @SuppressWarnings("unchecked")
            Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>)closedCallBackEvent.getReturnData();
            boolean success = true;
            if (returnData != null) {
                IDataModel dataModel = getModel();
                IBillView billView = (IBillView) this.getView();
                List<DynamicObject> resultList = new ArrayList<>();
                List<ConvertOperationResult> convertResults = new ArrayList<>(10);
                DrawArgs failArgs = new DrawArgs();
                // Each source entity is drawn separately with the rule from getRuleId. Successful
                // results are collected into resultList; a failure clears success and keeps that
                // entity's args, so the report shows the last failing one.
                for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {
                    ListSelectedRowCollection rows = bill.getValue();
                    String entityName = bill.getKey();
                    DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityName,
                        dataModel.getDataEntityType().getName(), getView(), rows,getRuleId(entityName));
                    ConvertOperationResult result = ConvertServiceHelper.draw(args);
                    convertResults.add(result);
                    if (result.isSuccess()) {
                        BotpDrawServiceUtil.dealResult(result, resultList,(BillEntityType) getModel().getDataEntityType());
                    } else {
                        success = false;
                        failArgs = args;
                    }
                }
                // The model is pushed only when every draw succeeded; with one failure nothing is
                // pushed, even from the entities that did convert.
                if (success) {
                    DynamicObject pushDyn = mergeResult(resultList);
                    //赋值之前使用变量记录核销现金
                    DynamicObjectCollection accountEntry = getModel().getEntryEntity("accountentry");
                    ((IBillModel)billView.getModel()).push(pushDyn);

                    //推送之后可能会导致accountentry实体全部被删除
                    if(this.getModel().getEntryRowCount("accountentry")==0 ){
                        // If the push left accountentry empty, the rows captured before the push
                        // are put back.
                        DynamicObjectCollection entry=getModel().getEntryEntity("accountentry");
                        entry.addAll(accountEntry);
                    }
                    // Write-off rows are sorted before recalculateAmount, so the recalculation
                    // sees the final order.
                    WriteOffMoneyUtils.sortWriteOffEntry(this.getView());

                    recalculateAmount();
                    IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                        @Override
                        public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                            BusinessDataReader.loadRefence(dataEntitys, type);
                        }
                    };
                    // Builds the model cache for this page, with a provider that loads reference
                    // data through BusinessDataReader, and releases it after the push.
                    RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType)billView.getModel()
                        .getDataEntityType(), billView.getPageId());
                    modelCache.release();
                    if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {//对公报销刷新核销信息
                        PublicBillUtil.refreshWriteOffInfo(dataModel);
                    }
                } else {
                    // All draw results go to the report, with the failing entity's args for
                    // context.
                    ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults, failArgs, getView());
                }
                // Runs after success and after failure alike: refreshes writeoffapply and expands
                // its container when the bill has that field.
                if (getModel().getProperty("writeoffapply") !=  null) {
                    getView().updateView("writeoffapply");
                    AdvContainer advContainer = getView().getControl("advconapoffapply");
                    if (advContainer != null) {
                        advContainer.setCollapse(false);
                    }
                }
                // Hook for subclasses to refresh their own entries; it does nothing by default.
                updateEntriesView();
            }
        }
    }

    protected void updateEntriesView() {

    }

    /**
     * Receives every bill converted by the successful draws and must return the single object that
     * gets pushed into the model.
     */
    protected abstract DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn);


    /**
     * Recalculate some fields after off-billing
     */
    protected abstract void recalculateAmount();


    /**
     * Get the convert rule id for the given source entity
     */
    protected abstract String getRuleId(String entityName);


    /**
     * Query the type of the open page
     */
    protected String getOpenBillType(String openBillId) {
        // Looks up the source bills of the current bill, with the entity id mapped through
        // getEntityfromSSC. It returns the entity name whose id set holds openBillId, or null if
        // none does. openBillId must be a numeric string, or Long.valueOf throws.
        Long pkValue = (Long)getModel().getDataEntity().getPkValue();
        String billtype = null;
        Map<String, HashSet<Long>> sourceBills =
            BFTrackerServiceHelper.findSourceBills(CommonServiceHelper.getEntityfromSSC(getView().getEntityId()), new Long[] {pkValue});
        for (Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (next.getValue().contains(Long.valueOf(openBillId))) {
                billtype = next.getKey();
                break;
            }
        }
        return billtype;
    }

    /**
     * Opens the bill in the current view through ShowPageUtils.
     */
    protected void openLinkedForm(Object pkValue, String formId) {
        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
    }


}
