/*
 * Checks selected apply-project bills before push operations and cancels the operation at the
 * first row that fails, with a tip naming that bill. pushloan and pushtoprepay run the contract
 * check and then the repay check. pushpublicreimbursebill runs the downstream-bill check and then
 * the repay check. When the related setting from ErStdConfig is "2", the contract and downstream
 * checks let every row pass, but the repay check still runs.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

/**
 * 申请单下推校验
 */
public class ProjectPushValidatePlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_pushloan");
        this.addItemClickListeners("bar_pushprepay");
        this.addItemClickListeners("bar_pushpubreimburse");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        // Starts false, so any operation key other than the three handled here is never cancelled.
        boolean isCancel = false;
        if (key.equals("pushloan") || key.equals("pushtoprepay")) {
            isCancel = !this.checkDownContractBill();
            if (!isCancel) {
                // The repay check runs only when the first check passed, so at most one tip is
                // shown.
                isCancel = !this.checkDownRepayBill();
            }
        }
        if (key.equals("pushpublicreimbursebill")) {
            isCancel = !this.checkPublicReimDownBill();
            if (!isCancel) {
                isCancel = !this.checkDownRepayBill();
            }
        }
        e.setCancel(isCancel);
    }

    private boolean checkDownContractBill() {
        // 获取选中行
        ListSelectedRowCollection selectRowCollection = ((IListView) this.getView()).getSelectedRows();
        // With the related setting "2", the contract check is skipped and every row passes.
        boolean isRelmore = "2".equals(ErStdConfig.getApplyprojectbillRelated());
        if (isRelmore) {
            return true;
        }
        // 逐行检查
        for (ListSelectedRow rowInfo : selectRowCollection) {
            if (this.hasDownContract(rowInfo)) {
                String billNo = rowInfo.getBillNo();
                this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已存在在途下游单据，不允许再推预付单/借款单。", "ProjectPushValidatePlugin_0", "fi-er-formplugin",billNo));
                return false;
            }
        }
        return true;
    }


    private boolean hasDownContract(ListSelectedRow row) {
        // A one-element array, because the utility takes bill ids as an array.
        Long[] billIds = new Long[1];
        billIds[0] = (Long) row.getPrimaryKeyValue();
        // Looks for contract bills whose projectentryentity rows refer back to this bill through
        // sourcebillid.
        EntityInfo prepayInfo = new EntityInfo.Builder().entityName("er_contractbill").entryName("projectentryentity").sourceName("sourcebillid").build();
        List<Long> ids = PublicUpBillUtil.getProjectHasOnWayBills(billIds, prepayInfo);
        // A null or empty result means no in-transit contract exists.
        if (ids != null && ids.size() > 0) {
            return true;
        }
        return false;
    }

    private boolean checkPublicReimDownBill() {
        // 获取选中行
        ListSelectedRowCollection selectRowCollection = ((IListView) this.getView()).getSelectedRows();
        // 逐行检查
        for (ListSelectedRow rowInfo : selectRowCollection) {
            if (this.publicreimHasDownBill(rowInfo)) {
                String billNo = rowInfo.getBillNo();
                this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已存在在途下游单据，不允许再推对公报销单。", "ProjectPushValidatePlugin_1", "fi-er-formplugin",billNo));
                return false;
            }
        }
        return true;
    }

    /**
     * 申请单是否存在在途下游合同、借款或预付单据
     */
    private boolean publicreimHasDownBill(ListSelectedRow row) {
        Long[] billIds = new Long[1];
        billIds[0] = (Long) row.getPrimaryKeyValue();
        String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
        boolean isRelmore = "2".equals(applyprojectbillRelated);
        // Setting "2" reports no downstream bill, so public reimbursement is allowed.
        if (isRelmore) {
            return false;
        }
        String onWayCondition;
        //当申请单是一对一的时候
        onWayCondition = "B,C";
        EntityInfo prepayInfo = new EntityInfo.Builder().entityName("er_contractbill").entryName("projectentryentity").sourceName("sourcebillid").build();
        List<Long> ids = ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, onWayCondition);
        if (ids != null && ids.size() > 0) {
            return true;
        }
        // Loan and prepay bills use the wider status set B, C, E, F; the set is reused for the
        // prepay query below.
        onWayCondition = "B,C,E,F";
        prepayInfo = new EntityInfo.Builder().entityName("er_dailyloanbill").entryName("expenseentryentity").sourceName("sourcebillid").build();
        ids = ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, onWayCondition);
        if (ids != null && ids.size() > 0) {
            return true;
        }
        // Prepay rows link to the source through wbsrcbillid, while the contract and loan queries
        // use sourcebillid.
        prepayInfo = new EntityInfo.Builder().entityName("er_prepaybill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
        ids = ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, onWayCondition);
        if (ids != null && ids.size() > 0) {
            return true;
        }
        return false;
    }

    private boolean checkDownRepayBill() {
        // 获取选中行
        ListSelectedRowCollection selectRowCollection = ((IListView) this.getView()).getSelectedRows();
        // 逐行检查
        for (ListSelectedRow rowInfo : selectRowCollection) {
            // Checks for in-transit repay bills downstream of each row, passing
            // "er_applyprojectbill" as the source entity.
            if (PublicUpBillUtil.hasDownOnwayRepayBills("er_applyprojectbill", rowInfo)) {
                String billNo = rowInfo.getBillNo();
                this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。", "ProjectPushValidatePlugin_2", "fi-er-formplugin",billNo));
                return false;
            }
        }
        return true;
    }
}
