/*
 * Drives the mobile repayment bill list, split by bill status into an in-repayment tab and a
 * completed tab. The two tab definitions are built once in static fields and handed to
 * CoreBaseBillListNew through the constructor. Opening a bill from the list is redirected: the
 * standard bill form is cancelled, and a floating er_dlbill_tabap form is shown instead. That form
 * carries the form id, status, page id and bill id as custom parameters. Rows are listed by
 * repayment date, newest first, then by bill number.
 */
package kd.fi.er.formplugin.daily.mobile.repayment;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

/**
 * @Description: 移动端还款单列表界面
 */
public class ErRepaymentBillListPlugin extends CoreBaseBillListNew
    implements ClickListener, TabSelectListener {
    /**
     * 还款中状态集合
     */
    private static final List<String> InRepayStatusList = Collections.unmodifiableList(
        Lists.newArrayList("A", "B", "C", "D", "E", "F"));
    /**
     * 已完成状态集合
     */
    private static final List<String> CompletedStatusList = Collections.unmodifiableList(
        Lists.newArrayList("G", "H", "I"));
    private static final MobileListStateInfo todoStateInfo =
        new MobileListStateInfo("todotab", InRepayStatusList,
            new MultiLang(getAuditMsg(), "ErRepaymentBillListPlugin_0", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo =
        new MobileListStateInfo("didtab", CompletedStatusList,
            new MultiLang(getCompleteMsg(), "ErRepaymentBillListPlugin_1", "fi-er-formplugin"));

    /**
     * Filled by the static block below, after both state infos exist. It is shared by every
     * instance and passed unchanged to the superclass.
     */
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(2);

    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(didStateInfo);
    }

    public ErRepaymentBillListPlugin() {
        super(stateInfoList);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) (getView().getFormShowParameter());

        Map<String, Object> customParam = new HashMap<>();
        // The bill id is read before setPkId(null) clears it, so it reaches the tab form only
        // through customParam.
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        // 单据主键改由自定义参数传递
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // This caption is replaced a few lines below by the bill form's configured caption.
        formShowParameter.setCaption(mobparameter.getCaption());
        // 弹框效果
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());

        // 非新增时，选中行处于指定状态的单据以审核状态打开
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            String billStatus = ((IListView) getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) ||
                ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus)
                || ErBillStatusEnum.H.toString().equals(billStatus) ||
                ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                // Status was stored in customParam before the switch, so it is written again to
                // carry the audit status value. billShowParameter and e.getParameter() are the
                // same object.
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }

        // Cancelling stops the list from opening the bill form itself, so only the tab form is
        // shown.
        e.setCancel(true);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 按还款日期、单据编号倒序显示
        BillList billList = this.getControl("billlistap");
        billList.setOrderBy("repaymentdate desc,billno desc");
    }

    private static String getAuditMsg() {
        // Called from the static field initializers, so the label text is looked up when the class
        // is initialized and paired with the same resource key in MultiLang.
        return ResManager.loadKDString("还款中", "ErRepaymentBillListPlugin_0", "fi-er-formplugin");
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "ErRepaymentBillListPlugin_1", "fi-er-formplugin");
    }
}
