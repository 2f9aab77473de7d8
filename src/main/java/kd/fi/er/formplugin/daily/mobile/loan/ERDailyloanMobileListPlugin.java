/*
 * Sets up the mobile loan bill list. It groups bills into three tabs by status code and replaces
 * the default bill opening with a tab-container form. A static block builds the three tab
 * definitions once, and every instance passes the same list to the base list class. The context
 * menu item "new_dailyloan" opens a blank loan bill as a floating form. beforeShowBill cancels the
 * normal bill page and shows "er_dlbill_tabap", passing bill id, form id, status and page id as
 * custom parameters.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang.ObjectUtils;

/**
 * 功能描述:移动端借款单列表控制
 *
 * 包括：
 * 新增借款单
 */
public class ERDailyloanMobileListPlugin extends CoreBaseBillListNew {
    private static Log log=LogFactory.getLog(ERDailyloanMobileListPlugin.class);
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList(new String[]{"A", "B", "C", "D", "E", "F"}));
    private static final List<String> doingStateList = Collections.unmodifiableList(Lists.newArrayList(new String[]{"G"}));
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList(new String[]{"H", "I"}));
    private static final MobileListStateInfo todoStateInfo;
    private static final MobileListStateInfo doingStateInfo;
    private static final MobileListStateInfo didStateInfo;
    private static final List<MobileListStateInfo> stateInfoList;

    static {
        // Each tab gets a key, its status list, and a caption carrying its resource id and
        // project; the caption text is loaded once, when the class initializes.
        todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getApplyMsg(),"ERDailyloanMobileListPlugin_0","fi-er-formplugin"));
        doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang(getLoanMsg(),"ERDailyloanMobileListPlugin_1","fi-er-formplugin"));
        didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(),"ERDailyloanMobileListPlugin_2","fi-er-formplugin"));
        stateInfoList = Lists.newArrayListWithExpectedSize(3);
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }

    public ERDailyloanMobileListPlugin() {
        super(stateInfoList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_reimburse", "btn_pub_reimburse"});
    }
    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        log.info("new:log云之家ItemKey："+e.getItemKey());
        // The item key is lower-cased before comparison, so any letter case of "new_dailyloan"
        // matches.
        if (e.getItemKey().toLowerCase().equals("new_dailyloan")) {
            log.info("contextMenuClick:new_dailyloan");
            //借款单
            String formId = "er_dailyloanbill_mob";
            MobileBillShowParameter showParameter = new MobileBillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setCaption(ResManager.loadKDString("借款单","ERDailyloanMobileListPlugin_3","fi-er-formplugin"));
            // The form id is reused as the close callback's action id.
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            // The first argument is never null, so this always evaluates to Floating.
            ShowType showType = (ShowType)ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setAppId("18X6P1ZSXS44");
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);

        //页面参数
        BillShowParameter billShowParameter = e.getParameter();

        //列表页参数
        MobileListShowParameter mobparameter = (MobileListShowParameter) getView().getFormShowParameter();

        Map<String, Object> customParam = new HashMap<>();
        //单据id
        Long billId = (Long) billShowParameter.getPkId();
        //单据表单标识
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        //单据状态
        customParam.put("Status", billShowParameter.getBillStatusValue());
        //pageid
        customParam.put("PageId",billShowParameter.getPageId());
        //单据id
        customParam.put("billId",billId);

        //阻止默认打开界面
        billShowParameter.setPkId(null);

        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();

        //将参数透传
        formShowParameter.setCustomParams(customParam);

        //标签页面
        formShowParameter.setFormId("er_dlbill_tabap");
        // The tab form takes its caption from the bill form's metadata, in the current locale.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        //非新增时，指定状态的单据以审核状态打开
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // For an existing bill the status comes from the currently selected list row, not from
            // the show parameter.
            String billStatus = ((IListView) getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus)
                    || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                // e.getParameter() is the same object as billShowParameter, so after the line
                // above "Status" is overwritten with the audit status value.
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }
        // Cancelling stops the default bill page, so only the tab form opens.
        e.setCancel(true);
        getView().showForm(formShowParameter);

    }
    private static String getApplyMsg() {
        return ResManager.loadKDString("申请中","ERDailyloanMobileListPlugin_0","fi-er-formplugin");
    }

    private static String getLoanMsg() {
        return ResManager.loadKDString("已借款","ERDailyloanMobileListPlugin_1","fi-er-formplugin");
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成","ERDailyloanMobileListPlugin_2","fi-er-formplugin");
    }



}
