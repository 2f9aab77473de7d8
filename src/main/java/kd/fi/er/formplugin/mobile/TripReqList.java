/*
 * Drives the mobile list of trip requisition bills, whose rows are split into three tabs by status
 * code sets that the base class receives from the constructor. The list filter can be narrowed to
 * bills not yet reimbursed when the caller asks for that mode, and widened so that co-travellers
 * also see bills. Two buttons are guarded here: reimburse checks run in beforeClick and can cancel
 * the click, while booking runs in click and opens a bottom dialog. Opening a row is redirected to
 * a floating approval-record form. A trip change asks for confirmation first: the operation is
 * cancelled, then re-invoked with a flag from confirmCallBack.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;
import kd.fi.er.business.utils.TripReqBillUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;

import org.apache.commons.lang.StringUtils;

public class TripReqList extends CoreBaseBillListNew {
    /**
     * Option variable key for the tripchange operation. beforeDoOperation only checks whether it
     * is present, and confirmCallBack sets it after the user accepts, so the second invocation
     * passes without a new prompt.
     */
    private static final String CONFIRM_AFTERTRIPCHANGE = "confrimtripchange";
    private static Log log = LogFactory.getLog(TripReqList.class);
    // 待办状态码列表
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList("A", "B", "C", "D"));
    // 在办状态码列表
    private static final List<String> doingStateList = Collections.unmodifiableList(Lists.newArrayList("E", "F", "G"));
    // 已办状态码列表
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList("H", "I"));

    // 待办状态信息
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getApplyMsg(), "TripReqList_0", "fi-er-formplugin"));
    // 在办状态信息
    private static final MobileListStateInfo doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang(getAuditedMsg(), "TripReqList_1", "fi-er-formplugin"));
    // 已办状态信息
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "TripReqList_2", "fi-er-formplugin"));

    // 状态信息列表
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(3);

    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }

    /**
     * Every instance hands the same static list to the base class.
     */
    public TripReqList() {
        super(stateInfoList);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The image keeps its designed URL for zh_CN and zh_TW and is switched to the fixed label
        // icon for any other language.
        Image image = this.getControl("imageap");
        String url = "/icons/mobile/label/label_loan_72_36_l.png";
        String language = ResManager.getLanguage();
        if (!language.equals("zh_CN") && !language.equals("zh_TW")) {
            image.setUrl(url);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In no-reimburse mode the list opens on the doing tab and the tab bar is hidden, so the
        // user cannot switch to the other status groups.
        if (isNoReimburse()) {
            Tab tab = this.getControl("tabap");
            tab.activeTab("doingtab");
            getView().setVisible(false, "tabap");
        }
    }

    /**
     * True only when the caller put the custom parameter tabKey with the value noReimburse; a
     * missing parameter gives false.
     */
    private boolean isNoReimburse() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String tabKeyPara = (String) parameter.getCustomParams().get("tabKey");
        return tabKeyPara != null && tabKeyPara.equals("noReimburse");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (isNoReimburse()) {
            // The no-reimburse filter is built from the special data-permission filter of this
            // view and added on top of the filters the base class set.
            QFilter noReimburseFilter = CommonServiceHelper.getNoReimburseFilter(CommonUtilHelper.getSpecialDataPermissionFilter(getView(), getEntityName()));
            e.getQFilters().add(noReimburseFilter);
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        //出差出行人范围的参数设置
        boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if (emParameter) {
            List<ControlAp<?>> metaItems = new ArrayList<>();
            IFormView view = getView();
            // Metadata is only read for a ListView. Otherwise, or if reading fails (the error is
            // logged), an empty list goes to judgeIsExistProp.
            if (view instanceof ListView) {
                ListView listView = (ListView) view;
                String billFormId = listView.getBillFormId();
                try {
                    metaItems = TripReqBillUtil.getMetaItems(billFormId);
                } catch (Exception ex) {
                    metaItems = new ArrayList<>();
                    log.error("Line 150", ex);
                }
            }
            Boolean existProp = TripReqBillUtil.judgeIsExistProp(metaItems, "multitravelers");
            // Nothing is widened when the base class set no special data-permission filter.
            if (e.getSpecialDataPermQFilter() != null && existProp) {
                QFilter qf = new QFilter("multitravelers.fbasedataid_id", "=", userId);
                e.getSpecialDataPermQFilter().or(qf);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // reimbursebtn is checked in beforeClick, where it can still be cancelled. book is handled
        // in click.
        this.addClickListeners("reimbursebtn", "book");
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        Long billId = null;
        // Only the first selected row is used. With no selection neither button is checked here.
        if (listSelectedRowCollection.size() > 0) {
            billId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
            // Loads only the fields the checks below read: company for the parameters, tripentry
            // with tripcurrency for the currency count.
            DynamicObject tripreqbillInfo = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill", "isloan,tripentry.id,iscurrency,billno,istravelers,tripcurrency,company");
            switch (key) {
                case "reimbursebtn":
                    // The reimbursement-count parameter is read per company. Only when it is 0 do
                    // the existing-reimbursement and unused-order checks run; any other value
                    // skips both.
                    int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripreqbillInfo.getDynamicObject("company")), "reqbilltoreimbursecount");
                    if (reqbilltoreimbursecount == 0) {
                        // An existing reimbursement cancels the click without a message from this
                        // method.
                        if (BillRelateUtils.existReimburse(tripreqbillInfo, getView())) {
                            evt.setCancel(true);
                            return;
                        }

                        List<Object> reqBillList = new ArrayList<Object>();
                        reqBillList.add(tripreqbillInfo);
                        // A non-blank warning about unused orders on this bill cancels the click
                        // and is shown as a tip.
                        String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                        if (StringUtils.isNotBlank(warningStr)) {
                            evt.setCancel(true);
                            getView().showTipNotification(warningStr);
                            return;
                        }
                    }
                    //不管有没有开启配置项，多币种的都不允许进入
                    DynamicObject company = tripreqbillInfo.getDynamicObject("company");
                    // Falls back to the root org id when the bill has no company.
                    Long companyid = OrgUnitServiceHelper.getRootOrgId();
                    if (company != null) {
                        companyid = company.getLong("id");
                    }
                    Object LoanCheckType = ErCommonUtils.getLoanCheckType(companyid);
                    // A null loan check type counts as "1", and only type "1" runs the currency
                    // check below.
                    String loanType = LoanCheckType == null ? "1" : LoanCheckType.toString();
                    if (StringUtils.equals(loanType, "1")) {
                        DynamicObjectCollection tripEntry = tripreqbillInfo.getDynamicObjectCollection("tripentry");
                        Set<Object> tripCurrencySet = new HashSet<>();
                        for (DynamicObject tripEntryItem : tripEntry) {
                            Object tripCurrency = tripEntryItem.get("tripcurrency");
                            tripCurrencySet.add(tripCurrency);
                        }
                        // The set holds the distinct entry currencies. For entries in CNY, CNY and
                        // USD its size is 2, so the click is cancelled with a message to use the
                        // PC client. All CNY gives size 1, and no entries gives 0; both proceed.
                        if (tripCurrencySet.size() > 1) {
                            getView().showTipNotification(ResManager.loadKDString("多币种出差申请借款单的报销，请使用PC端操作。", "TripReqList_3", "fi-er-formplugin"));
                            evt.setCancel(true);
                            return;
                        }

                    }

                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        if (listSelectedRowCollection.size() > 0) {
            switch (key) {
                case "book":
                    Long billId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    Map<String, Object> custParaMap = TripCommonUtil.getBusinessSectionInfo(billId);
                    // Loan bills cannot be booked. This runs before the null check on custParaMap
                    // but tolerates a null map.
                    if (null != custParaMap && null != custParaMap.get("isloan") && (Boolean) custParaMap.get("isloan")) {
                        getView().showTipNotification(ResManager.loadKDString("出差借款单不允许预订，请填写出差申请单进行预订。", "TripReqBillBookList_4", "fi-er-formplugin"));
                        return;
                    }
                    boolean isExistEnbleServer = TripCommonUtil.getEnbleServer();
                    Set<Boolean> trialTripBusniessOrgSet = TripCommonUtil.getTrialTripBusniessOrgSet();
                    // With no booking service enabled a message is shown and the switch is left.
                    if (!isExistEnbleServer) {
                        getView().showMessage(ResManager.loadKDString("敬请期待","TripReqList_5", "fi-er-formplugin"));
                        break;
                    }else if (trialTripBusniessOrgSet != null && trialTripBusniessOrgSet.size() == 1 && trialTripBusniessOrgSet.contains(false)){     //{false} 不是 试点企业
                        getView().showMessage(ResManager.loadKDString("暂未开通商旅预订试点功能，敬请期待。", "TripReqList_8", "fi-er-formplugin"));
                        break;
                    }

                    // This check comes after the service checks. A null map with the service
                    // disabled therefore shows the stay-tuned message, not this error.
                    if (custParaMap == null) {
                        getView().showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误。", "TripReqList_6", "fi-er-formplugin"));
                        return;
                    }
                    // The selected bill id is added to the map from getBusinessSectionInfo and
                    // passed to the booking navigation form.
                    custParaMap.put("applyBillId", billId);
                    showDialog("er_booknavigation", custParaMap);
                    break;
                default:
                    break;
            }
        }
    }

    private void showDialog(String fid, Map<String, Object> custParaMap) {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", fid);
        // The parameter is built from the formId map and cast to MobileFormShowParameter. It opens
        // as a modal at the bottom of the screen and registers a close callback with the id
        // callBackName.
        MobileFormShowParameter showParameter = (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPosition(MobileFormPosition.Bottom);
        showParameter.setCustomParams(custParaMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        // Item keys are compared in lower case. Both known items open er_tripreqbill_mob with
        // formType 6 and differ only in caption and the isloan custom parameter. Any other key
        // does nothing.
        log.info("new:log云之家ItemKey：" + e.getItemKey());
        Map<String, Object> mapCustomParam = new HashMap<>();
        //出差申请单
        if (e.getItemKey().toLowerCase().equals("new_tripreq")) {
            log.info("contextMenuClick:new_tripreq");

            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_tripreqbill_mob");
            paramMap.put("formName", ResManager.loadKDString("出差申请单", "TripReqList_7", "fi-er-formplugin"));

            paramMap.put("formType", "6");
            mapCustomParam.put("isloan", false);

            paramMap.put("customParam", mapCustomParam);
            ShowPageUtils.showPage(paramMap, TripReqList.this);
        } else if (e.getItemKey().toLowerCase().equals("new_tripreqloan")) {
            log.info("contextMenuClick:new_tripreqloan");

            //出差申请单（借款）
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_tripreqbill_mob");
            paramMap.put("formName", ResManager.loadKDString("出差申请(借)", "TripReqList_4", "fi-er-formplugin"));

            paramMap.put("formType", "6");
            mapCustomParam.put("isloan", true);
            paramMap.put("customParam", mapCustomParam);
            ShowPageUtils.showPage(paramMap, TripReqList.this);
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The default bill form is cancelled before the base call. Its form id, status, page id
        // and bill id are copied into custom parameters, and er_approvalrecord opens in its place
        // as a floating form. The bill's own pk id is then cleared.
        e.setCancel(true);
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("EntityName", this.getEntityName());
        customParam.put("billId", billId);
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_approvalrecord");
        // Loan bills get the form caption passed through the "(借)" format string. Other bills get
        // the plain form caption.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_tripreqbill", "isloan", new QFilter[]{new QFilter("id", "=", billId)});
        if ((Boolean) dynamicObject.get("isloan")) {
            formShowParameter.setCaption(String.format(ResManager.loadKDString(
                    "%1$s(借)", "HomeAddNewDialogPlugin_3", "fi-er-formplugin"),
                    FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue()));
        } else {
            formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // For an existing bill whose selected-row status is C, E, F, G, H or I, the status becomes
        // AUDIT and replaces the Status custom parameter set above. Statuses A, B and D keep their
        // original value.
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            String billStatus = currentSelectedRowInfo.getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) ||
                    ErBillStatusEnum.E.toString().equals(billStatus) ||
                    ErBillStatusEnum.F.toString().equals(billStatus) ||
                    ErBillStatusEnum.G.toString().equals(billStatus) ||
                    ErBillStatusEnum.H.toString().equals(billStatus) ||
                    ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                formShowParameter.setCustomParam("Status", e.getParameter().getBillStatusValue());
            }
        }
        getView().showForm(formShowParameter);

    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // For pushreimburse, the selected bill ids decide the target mobile form. When
        // companyIsSame returns true the push is cancelled with a message about inconsistent
        // applicant companies.
        if (source instanceof Push) {
            Push push = (Push) source;
            if (StringUtils.equals(push.getOperateKey(), "pushreimburse")) {
                List<Long> selectedIds = args.getListSelectedData().stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
                if (TripReimburseTypeControlUtils.companyIsSame(selectedIds)) {
                    getView().showMessage(ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。", "TripReqList_9", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }
                final String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(selectedIds,true);
                // The form id chosen by getTripReqBillReimType is stored in the push option so the
                // push opens that mobile form. setTripReqBillReimType is then called on the same
                // ids.
                push.getOption().setVariableValue("botp_push_target_bill_mobformid", formId);
                TripReimburseTypeControlUtils.setTripReqBillReimType(selectedIds);
            }
        } else if ("tripchange".equals(((AbstractOperate) source).getOperateKey())) {
            // 行程变更，提示确认
            if (!((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPCHANGE, new RefObject<>())) {
                // Without the confirm flag the operation is cancelled and a confirmation is shown.
                // Its callback id "tripchange" is matched in confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tripchange", this);
                String confirmTip = ResManager.loadKDString("行程变更后，数据无法恢复到原行程。是否确认变更？", "TripReqList_10", "fi-er-formplugin");
                getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("tripchange".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only Yes re-runs tripchange, now with the confirm flag set so beforeDoOperation lets
            // it through.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(CONFIRM_AFTERTRIPCHANGE, "true");
                OperationResult operationResult = getView().invokeOperation("tripchange", operateOption);
                // On success the approval-record form opens for the focused row with Status 1,
                // captioned from this list's form config. On failure nothing more happens here.
                if (operationResult.isSuccess()) {
                    MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
                    Map<String, Object> customParam = new HashMap<>();
                    MobileListView mobInstance = (MobileListView) this.getView();
                    Long billId = (Long) mobInstance.getFocusRowPkId();
                    String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                    customParam.put("FormId", formId);
                    customParam.put("Status", 1);
                    customParam.put("EntityName", this.getEntityName());
                    customParam.put("billId", billId);
                    MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                    formShowParameter.setCustomParams(customParam);
                    formShowParameter.setFormId("er_approvalrecord");
                    formShowParameter.setCaption(mobparameter.getFormConfig().getCaption().getLocaleValue());
                    formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * These static getters supply the localized tab captions while the static state infos are
     * built. Their resource keys match the MultiLang keys used there.
     */
    private static String getApplyMsg() {
        return ResManager.loadKDString("申请中", "TripReqList_0", "fi-er-formplugin");
    }

    private static String getAuditedMsg() {
        return ResManager.loadKDString("已审批", "TripReqList_1", "fi-er-formplugin");
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "TripReqList_2", "fi-er-formplugin");
    }

}
