/*
 * Gates list toolbar pushes on system parameters of the companies that own the selected bills.
 * beforeItemClick maps the item key to a check, and each check gets company ids through
 * getSelectCompanyIds (selected bill numbers looked up in the list's own entity). When the
 * parameter is not met, the check cancels the click and shows a notification. Relation push and
 * payable push pass when at least one selected company has the parameter on, while the purchase
 * and engineering items pass only when every company does. registerListener adds listeners for the
 * relation push and payable push items.
 */
package kd.fi.er.formplugin.web.projectcostshare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * @Description 差旅报销列表
 */
public class ReimbursementList extends AbstractListPlugin {

    /**
     * Item keys matched in beforeItemClick to choose which parameter check runs.
     */
    private static final String RELATIONPUSH = "relationpush";
    private static final String BAR_PUSHPAYABLEBILL="bar_pushpayablebill";//对公报销单生成应付单
    private static final String BAR_PUSHPURCHASE="bar_pushpurchase";//业务单据生成采购单
    private static final String BAR_ENGINEERINGBILL = "bar_engineeringbill";//业务单据生成工程结算单

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(RELATIONPUSH);
        this.addItemClickListeners(BAR_PUSHPAYABLEBILL);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case RELATIONPUSH:
                checkIsEnableShare(evt);
                break;
            case BAR_PUSHPAYABLEBILL:
                checkIsEnablePay(evt);
                break;
            case BAR_PUSHPURCHASE:
            // Both keys fall through to the same purchase-bill parameter check.
            case BAR_ENGINEERINGBILL:
                checkIsEnableToPurchaseBill(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否“启用业务单据到采购单 ”,未启用 不允许进入
     * @param evt 按钮点击事件
     */
    private void checkIsEnableToPurchaseBill(BeforeItemClickEvent evt) {
        List<Long> companyIds = getSelectCompanyIds();

        // allMatch is true for an empty list, so with no companies found this check lets the click
        // through.
        boolean isToPurchasebill =  companyIds.stream().allMatch(SystemParamterUtil::isToPurchasebill);

        if (!isToPurchasebill){
            this.getView().showTipNotification(ResManager.loadKDString("请联系管理员启用系统参数“生成固定资产单据”。",
                   "ReimbursementList_2",
                    "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 根据条件: 单据中所属公司对应的系统参数"启用生成项目成本分摊 " = 否 → 页面提示:【未启用生成项目成本分摊参数，请联系管理员。】，同时禁止用户进入编辑页面;
     *         单据中所属公司对应的系统参数"启用生成项目成本分摊 " = 是 → 进入新增页面
     * @param evt 按钮点击事件
     */
    private void checkIsEnableShare(BeforeItemClickEvent evt) {
        List<Long> companyIds = getSelectCompanyIds();
        // With no companies found the result is false, so the click is cancelled with an error.
        boolean isAllEnable = getIsAllEnableProShare(companyIds);
        if (!isAllEnable){
            this.getView().showErrorNotification(ResManager.loadKDString("未启用生成项目成本分摊参数，请联系管理员。",
                    "ReimbursementList_0",
                    "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 判断是否启用“对公报销单生成应付单”
     * @param evt 按钮点击事件
     */
    private void checkIsEnablePay(BeforeItemClickEvent evt) {
        List<Long> companyIds = getSelectCompanyIds();
        // Same rule as the project share check: at least one selected company must have the
        // parameter on.
        boolean isAllEnable = getIsAllEnablePushFiBill(companyIds);
        if (!isAllEnable){
            this.getView().showTipNotification(ResManager.loadKDString("请先将系统参数“对公报销单生成应付单”设置为“是”，然后进行对公报销单生成应付单操作。",
                    "ReimbursementList_1",
                    "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 获取选中的报销单所属公司ID
     * @return 公司ID列表
     */
    private List<Long> getSelectCompanyIds() {
        IListView listView = (IListView) this.getView();
        // The list's entity id is used, so the lookup runs against whichever bill type this list
        // shows.
        String entityName = listView.getListModel().getEntityId();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<String> billNos = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            String billNo = selectedRow.getBillNo();
            billNos.add(billNo);
        }
        // Selected rows are matched by bill number, not by primary key.
        QFilter qf = new QFilter("billno", "in", billNos);
        DynamicObjectCollection pubreimBills = QueryServiceHelper.query(entityName, "id,company", new QFilter[]{qf});
        List<Long> companyIds = new ArrayList<>(pubreimBills.size());
        for (DynamicObject pubreimBill : pubreimBills) {
            // Rows without a company are skipped; the company value's string form is parsed as a
            // Long id.
            if (pubreimBill.get("company")!=null){
                String company = pubreimBill.get("company").toString();
                companyIds.add(Long.parseLong(company));
            }
        }
        return companyIds;
    }

    /**
     * 是否有公司启用生成项目成本分摊
     * @param companyIds 公司ID列表
     * @return 任一公司启用时返回true
     */
    private static boolean getIsAllEnableProShare(List<Long> companyIds) {
        // Starts false and ORs each company's flag: [false, true] gives true, and an empty list
        // gives false.
        boolean isAllEnable = false;
        for (Long companyId : companyIds) {
            boolean isEnable = SystemParamterUtil.isEnableProjectShare(companyId);
            isAllEnable = isEnable || isAllEnable;
        }
        return isAllEnable;
    }

    /**
     * 是否有公司启用对公报销单生成应付单
     * @param companyIds 公司ID列表
     * @return 任一公司启用时返回true
     */
    private static boolean getIsAllEnablePushFiBill(List<Long> companyIds) {
        // Same OR logic as above, applied to the payable-bill push parameter.
        boolean isAllEnable = false;
        for (Long companyId : companyIds) {
            boolean isEnable = SystemParamterUtil.isEnablePushFinapbill(companyId);
            isAllEnable = isEnable || isAllEnable;
        }
        return isAllEnable;
    }
}
