/*
 * Mobile list plugin for trip reimbursement bills. It splits bills into a to-do tab and a done tab
 * by status code, and opens a selected bill through an approval-record floating form. Opening a
 * bill is redirected in beforeShowBill. When a form closes with the listNewOperationCreateBill
 * key, closedCallBack forwards the close to the New operation; if a UserCurrentDeptInfo comes
 * back, it opens the create form chosen for the user's company. That create form is given the same
 * close key, so closing it runs closedCallBack again.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单移动端列表插件
 */
public class TripReimburseList extends CoreBaseBillListNew {

    private static Log log = LogFactory.getLog(TripReimburseList.class);
    /**
     * Action id shared by the approval-record form and the create form; closedCallBack only acts
     * on this id.
     */
    private static final String CLOSE_CLOSE_KEY = "listNewOperationCreateBill";
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList(
            "A",
            "B",
            "C",
            "D",
            "E1",
            "F"
    ));
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList(
            "E2",
            "G",
            "H",
            "I"
    ));
    /**
     * Captions come from getAuditMsg and getCompleteMsg, evaluated once when the class is
     * initialized, together with their resource keys.
     */
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getAuditMsg(), "TripReimburseList_0", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "TripReimburseList_1", "fi-er-formplugin"));
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(2);

    static {
        // Fills the shared list after both state infos exist, to-do first; every instance hands
        // this same list to the superclass.
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(didStateInfo);
    }

    public TripReimburseList() {
        super(stateInfoList);
    }

    @Override
    public void initialize() {
        super.initialize();

        //隐藏进行中
        getView().setVisible(Boolean.FALSE, "doingtab");
    }

    /**
     * Logs the item key, then handles only the new_tripreimburse item, compared
     * case-insensitively. It opens er_tripreimbursebill_mob with form type 6 through
     * ShowPageUtils.
     */
    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        log.info("new:log云之家ItemKey："+e.getItemKey());
        if (StringUtils.equalsIgnoreCase(e.getItemKey().toLowerCase(), "new_tripreimburse")) {
            log.info("contextMenuClick:new_tripreimburse");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_tripreimbursebill_mob");
            paramMap.put("formName", ResManager.loadKDString("差旅报销单", "TripReimburseList_2", "fi-er-formplugin", new Object[0]));
            paramMap.put("formType", "6");

            ShowPageUtils.showPage(paramMap,this);
        }
    }


    /**
     * Cancels the platform's own bill opening and shows er_approvalrecord as a floating form
     * instead. Form id, status, page id, entity name and bill id are passed as custom params, and
     * the pk is cleared on the original parameter.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.setCancel(true);
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        final MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("EntityName", this.getEntityName());
        customParam.put("billId", billId);
        billShowParameter.setPkId(null);

        MobileFormShowParameter  formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_approvalrecord");
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),CLOSE_CLOSE_KEY));
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // For a bill that is not new and whose list status is C, E, F, G, H or I, the status is
        // switched to AUDIT. Status is then written again, so the floating form gets the changed
        // value rather than the one put earlier.
        if(e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW){  //更改单据状态为查看
            String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if(ErBillStatusEnum.C.toString().equals(billStatus)||ErBillStatusEnum.E.toString().equals(billStatus)||ErBillStatusEnum.F.toString().equals(billStatus)||
                    ErBillStatusEnum.G.toString().equals(billStatus)||ErBillStatusEnum.H.toString().equals(billStatus)||ErBillStatusEnum.I.toString().equals(billStatus)){
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids are left to the superclass.
        if(CLOSE_CLOSE_KEY.equals(actionId)){
            // Replays a listoperation close callback for kd.bos.form.operate.New on this page,
            // carrying the list model's pk, through the form controller.
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.operate.New","listoperation");
            CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(this.getView().getPageId(),closeCallBack,this.getModel().getDataEntity().getPkValue(),true);
            IFormController srv = this.getView().getService(IFormController.class);
            srv.formClosedCallBack(closeCallBackWraper);
            // A null return ends the chain here, so no create form opens.
            UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo)closedCallBackEvent.getReturnData();
            if(userInfo == null){
                return;
            }
            // The open type is derived from the old company id, the current company id and the
            // user id, and maps to the mobile form id to create.
            String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(), userInfo.getCompanyId(),userInfo.getUserId());
            String formId = TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getMobFormId();
            FormModel formModel = new FormModel(formId,ResManager.loadKDString("新建差旅报销", "TripReimburseList_4", "fi-er-formplugin", new Object[0]),"6",true, Maps.newHashMap());
            formModel.getCustomParam().put("checkRightAppId","tra");
            formModel.getCustomParam().put("appId","18XD+/5EDN8X");
            formModel.getCustomParam().put("userInfo", JSON.toJSONString(userInfo));
            FormShowParameter formShowParameter = formModel.getFormShowParameter();
            // Reusing the close key makes closing this form run this branch again; the app id
            // below is only set when the show parameter has none.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "listNewOperationCreateBill"));
            if(formShowParameter.getAppId() == null){
                formShowParameter.setAppId("18XD+/5EDN8X");
            }
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Also used, at class initialization, as the to-do tab caption.
     */
    private static String getAuditMsg() {
        return ResManager.loadKDString("报销中", "TripReimburseList_0", "fi-er-formplugin", new Object[0]);
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "TripReimburseList_1", "fi-er-formplugin", new Object[0]);
    }
}
