/*
 * Mobile list of trip reimbursement bills split into two tabs, a to-do tab and a completed tab,
 * each defined by a fixed list of bill status codes and handed to CoreBaseBillListNew through the
 * constructor. The parent class's third tab is hidden on load. A context menu item opens a blank
 * grid-style form for a new bill. Tapping a row does not open the bill itself: the default open is
 * cancelled and a floating approval-record form is shown instead, carrying the bill id, its status
 * and the mobile form that fits the bill's kind.
 */
package kd.fi.er.formplugin.mobile.tripreim.list;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang3.StringUtils;

public class GridTripReimburseBillMobList extends CoreBaseBillListNew implements RowClickEventListener {
    private static final String TRIP_REIMBURSE_BILL_GRID_MOB = "er_tripreim_grid_mb";
    private static Log log = LogFactory.getLog(GridTripReimburseBillMobList.class);

    /**
     * Status codes shown on the to-do tab; any code not in this list or the next one appears on
     * neither tab.
     */
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList("A", "B", "C", "D", "E1", "F"));
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList("E2", "G", "H", "I"));
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getAuditMsg(), "TripReimburseList_0", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "TripReimburseList_1", "fi-er-formplugin"));
    /**
     * Filled once by the static block below, to-do first and completed second, and shared by every
     * instance made with the no-argument constructor.
     */
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(2);

    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(didStateInfo);

    }

    public GridTripReimburseBillMobList(List<MobileListStateInfo> stateInfoList) {
        super(stateInfoList);

    }

    public GridTripReimburseBillMobList(){
        this(stateInfoList);
    }

    public void initialize() {
        super.initialize();
        // Only the to-do and completed states are defined here, so the parent's in-progress tab
        // would have nothing to show.
        this.getView().setVisible(Boolean.FALSE, new String[]{"doingtab"});
    }

    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        log.info("new:log云之家ItemKey："+e.getItemKey());
        // The key is matched without regard to case, so "NEW_TripReimburse" also opens the
        // new-bill page.
        if(StringUtils.equalsIgnoreCase(e.getItemKey().toLowerCase(), "new_tripreimburse")){
            log.info("contextMenuClick:new_tripreimburse");
            Map<String,Object>paramMap =new HashMap<>();
            paramMap.put("formId",TRIP_REIMBURSE_BILL_GRID_MOB);
            paramMap.put("formName",ResManager.loadKDString("差旅报销单","GridTripReimburseBillMobList_1","fi-er-formplugin"));
            // formName is a localized caption for the trip reimbursement bill; ShowPageUtils
            // builds and shows the page from these three entries.
            paramMap.put("formType", "6");
            ShowPageUtils.showPage(paramMap,this);
        }
    }
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Cancelling stops the platform from opening the bill form; the event's parameter is still
        // read below for its id, form and status.
        e.setCancel(true);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap<String, Object>();
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("EntityName", this.getEntityName());
        // Looks the bill up by id, so a bill with billkind "0" carries er_tripreimbursebill_mob
        // and any other kind carries the grid form.
        customParam.put("MobileFormId", getFormIdByBillPkId(billId));
        customParam.put("billId", billId);
        // billShowParameter is the same object as e.getParameter(), so its id has already been
        // copied into billId and customParam before it is cleared here.
        e.getParameter().setPkId((Object) null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_approvalrecord");
        // The floating form takes the caption of the bill's own form rather than one of its own.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                // Re-reads the status value after the switch to AUDIT and overwrites the "Status"
                // entry that was put into customParam earlier.
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }
        this.getView().showForm(formShowParameter);
    }

    protected String getEntityName() {
        return "er_tripreimbursebill";
    }

    /**
     * Reads only id and billkind from the cache. Example: billkind "0" returns
     * er_tripreimbursebill_mob, while "1" or a null billkind returns er_tripreimburse_grid_mb.
     */
    protected String getFormIdByBillPkId(Long billPkValue) {
        DynamicObject tripReimburseBillDO = BusinessDataServiceHelper.loadSingleFromCache(billPkValue, "er_tripreimbursebill", "id, billkind");
        String billKind = tripReimburseBillDO.getString("billkind");
        String formId = "";
        if (StringUtils.equals(billKind, "0")) {
            formId = "er_tripreimbursebill_mob";
        } else {
            formId = TRIP_REIMBURSE_BILL_GRID_MOB;
        }

        return formId;
    }

    /**
     * Called while the static fields are being set up, so the to-do tab's label is loaded once,
     * when the class is initialized.
     */
    private static String getAuditMsg() {
        return ResManager.loadKDString("报销中", "TripReimburseList_0", "fi-er-formplugin");
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "TripReimburseList_1", "fi-er-formplugin");
    }

}
