package kd.fi.er.formplugin.daily.reimctl.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ErApplyReimburseAmountListMobPlugin extends AbstractListPlugin {

    /**
     * Callback names scheduled by regRefreshEvent and clientCallBack; the switch there matches on
     * these exact strings.
     */
    public static final String REFRESH_AUDITOR = "refresh_auditor";
    public static final String REFRESH_AUDITOR_SEC = "refresh_auditor_sec";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        regRefreshEvent();
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        // The item key is lower-cased before the comparison, so any casing of new_reimctlapply
        // matches.
        if (e.getItemKey().toLowerCase().equals("new_reimctlapply")) {
            MobileBillShowParameter sp = new MobileBillShowParameter();
            sp.setFormId("er_reimctlapplybill_mob");
            sp.setCaption(ResManager.loadKDString("额度申请单", "ErApplyReimburseAmountListMobPlugin_3", "fi-er-formplugin", new Object[0]));
            // The close callback carries this plugin and the action id er_dailyapplybill.
            sp.setCloseCallBack(new CloseCallBack(this, "er_dailyapplybill"));
            // Both arguments are Floating, so the result is always Floating.
            ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
            sp.getOpenStyle().setShowType(showType);
            sp.setAppId("18X6P1ZSXS44");
            sp.setHasRight(true);
            this.getView().showForm(sp);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        // The cast expects the list's pk to be a Long; a null pk is passed on as null.
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        // The pk is cleared; the bill id travels to the tab page only through customParam
        // "billId", and the standard bill form is not opened (the event is cancelled below).
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption is taken from the metadata of the bill form that would have opened, so the
        // tab page carries that bill's title.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        // Only bills that are not being added are checked. The status comes from the currently
        // selected list row, not from the event parameter; for example, a selected row in status E
        // reaches the tab page with Status replaced by AUDIT's value.
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // 判断当前单据状态
            String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus)
                    || ErBillStatusEnum.E.toString().equals(billStatus)
                    || ErBillStatusEnum.F.toString().equals(billStatus)
                    || ErBillStatusEnum.G.toString().equals(billStatus)
                    || ErBillStatusEnum.H.toString().equals(billStatus)
                    || ErBillStatusEnum.I.toString().equals(billStatus)) {
                // 审核动作以查看状态打开
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                customParam.put("Status", BillOperationStatus.AUDIT.getValue());
            }
        }
        formShowParameter.setCustomParams(customParam);
        // Cancelling the event stops the standard bill form from opening. The custom params are
        // set before showForm so that the tab page receives them.
        e.setCancel(true);
        this.getView().showForm(formShowParameter);

    }

    private void regRefreshEvent() {

        // The page cache flag keeps the refresh callback from being scheduled more than once
        // within the same page.
        if (StringUtils.isBlank(getPageCache().get("regRefreshEvent"))) {

            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> mapCustomParam = showParameter.getCustomParams();

            // 参数存在
            if (null != mapCustomParam
                    && null != mapCustomParam.get("need_refresh")) {
                String isRefresh = mapCustomParam.get("need_refresh").toString();
                if ("Y".equals(isRefresh)) {
                    // 添加后台等待计算效果。

                    this.getView().addClientCallBack(REFRESH_AUDITOR, 3000);
                }
            }

            // 设置触发点存在标识
            getPageCache().put("regRefreshEvent", "done");
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // 绑定后端回调（客户端模拟回调方式）
        String name = e.getName();
        switch (name) {

            // There is no break here. REFRESH_AUDITOR schedules REFRESH_AUDITOR_SEC for another
            // 3000 ms and then falls through to refresh at once, so the list refreshes about three
            // and about six seconds after it opens.
            case REFRESH_AUDITOR:
                this.getView().addClientCallBack(REFRESH_AUDITOR_SEC, 3000);
            case REFRESH_AUDITOR_SEC:
                this.getView().invokeOperation("refresh");
                break;

            default:
                break;
        }
    }
}
