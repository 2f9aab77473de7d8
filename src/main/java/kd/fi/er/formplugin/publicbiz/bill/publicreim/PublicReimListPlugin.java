/*
 * Controls the public reimbursement bill list by checking toolbar operations before they run and
 * adjusting which forms open afterwards. afterBindData and preOpenForm read the app id from the
 * show parameter: the first hides or shows the asset buttons, and the second picks which license
 * check applies. beforeItemClick and beforeDoOperation cancel operations whose selection or bill
 * state fails a rule, and they load the selected bill through getSelectPublicReimburseBill. The
 * newasset operation leaves a page-cache flag that beforeShowBill reads and then clears. In the
 * pushapplypay confirm flow, confirmCallBack switches off the ispushapplypay field so the
 * re-invoked operation gets past the multi-bill prompt.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.license.LicenseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 对公报销单单据列表插件
 */

public class PublicReimListPlugin extends AbstractListPlugin {

    private static final String bar_pushAsset = "bar_pushpurchase";
    private static final String bar_newAsset = "addasset";
    /**
     * One value serves as the operation key, the confirm callback id and the option variable name,
     * so all three uses must stay in step.
     */
    private static final String pushapplypay = "pushapplypay";
    /**
     * Starts true, so a pushapplypay on several bills asks for confirmation first. confirmCallBack
     * sets it false before re-invoking the operation, and in the shown code nothing sets it back
     * to true for this plugin instance.
     */
    private Boolean ispushapplypay = true;


    /**
     * Runs on each data bind, so the button visibility is applied again every time. Any app id
     * other than exp, ignoring case and including null, shows both asset buttons.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        //报销单-费用报销：隐藏推资产采购单
        if (StringUtils.equalsIgnoreCase(appId,"exp")){
            view.setVisible(false,bar_pushAsset);
            view.setVisible(false,bar_newAsset);
        }else {
            view.setVisible(true,bar_pushAsset);
            view.setVisible(true,bar_newAsset);
        }
    }

    /**
     * Makes two separate checks. Items named by getOneLineOpBar need exactly one distinct selected
     * bill, and unaudit is cancelled when the first selected bill has been red-offset or has had
     * its invoices changed. Both tips can show, and each one sets cancel.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        //一行一列的 操作栏
        String[] oneLineOpBar = getOneLineOpBar();
        if (Arrays.asList(oneLineOpBar).contains(itemKey)) {
            // Collecting the primary keys into a set counts distinct bills, so rows that share one
            // key count once. A selection of zero or two bills gives a size of 0 or 2 and cancels
            // the click.
            final Set<Object> ids = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (ids.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。",
                        "PublicReimListPlugin_2", "fi-er-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        }

        if ("unaudit".equals(evt.getOperationKey())) {
            ListSelectedRowCollection list = this.getSelectedRows();
            if (list.size() > 0) {
                ListSelectedRow row = list.get(0);
                String entityType = ((ListView) (this.getView())).getEntityTypeId();
                // Reads both flags from storage for the list's entity type, looking up the first
                // selected row's id.
                DynamicObject dys = QueryServiceHelper.queryOne(entityType, "isredoffset,ischangeinvoice", new QFilter[]{new QFilter("id", QCP.equals, row.getPrimaryKeyValue())});
                Boolean isredoffset = dys.getBoolean("isredoffset");
                Boolean ischangeinvoice = dys.getBoolean("ischangeinvoice");
                if (isredoffset) {
                    this.getView().showTipNotification(ResManager.loadKDString("已红冲的单据不允许反审核。",
                            "UnAuditValidator_4", "fi-er-opplugin",new Object[0]));
                    evt.setCancel(true);
                }
                if (ischangeinvoice) {
                    this.getView().showTipNotification(ResManager.loadKDString("已换发票的单据不允许反审核。",
                            "UnAuditValidator_5", "fi-er-opplugin",new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Public and overridable, so a subclass can list the item keys that need a single selected
     * bill; this version returns one empty key.
     */
    public String[] getOneLineOpBar() {

        return new String[]{
                ""
        };
    }

    /**
     * Dispatches on the operate key, where each case either cancels with a tip or lets the
     * operation go on. The source is cast to FormOperate and the view to ListView.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = ((FormOperate) source).getOperateKey();
        ListView view = (ListView) this.getView();
        switch (operateKey) {
            case "copy":
                //业务类型为其他的单据是可以进行复制的
                DynamicObject selectedBill = getSelectPublicReimburseBill();
                // Copy is allowed only when the bill's detailtype equals biztype_other, ignoring
                // case; any other value cancels the operation.
                if (!StringUtils.equalsIgnoreCase("biztype_other", selectedBill.getString("detailtype"))) {
                    args.setCancel(true);
                    view.showTipNotification(ResManager.loadKDString("所选报销单的关联业务不为其他，不允许复制。",
                            "PublicReimListPlugin_3", "fi-er-formplugin",new Object[0]));
                }
                break;
            case "newasset":
                //业务类型为资产报账单的单据
                getPageCache().put("isAssetBill", "true");
                break;
            case "modifyforredoffset":
                // Gathers the distinct primary keys from the operation's selected data, and more
                // than one bill stops the operation here.
                Set<Long> selectbill = args.getListSelectedData().stream().map(v -> ((Long) v.getPrimaryKeyValue())).collect(Collectors.toSet());
                if (selectbill.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一条单据进行操作。",
                            "PublicReimListPlugin_1", "fi-er-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Loads the bill under the list's current row, with the fields queried in
                // getSelectPublicReimburseBill.
                DynamicObject selectedDy = getSelectPublicReimburseBill();

                if (selectedDy == null) {
                    view.showTipNotification(ResManager.loadKDString("该单据数据发生异常。",
                            "PublicReimListPlugin_14", "fi-er-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String billStatus = selectedDy.getString("billstatus");
                // Only a billstatus of E or F passes on to red offset, and any other status
                // cancels.
                if (!billStatus.equals("E") && !billStatus.equals("F")) {
                    view.showTipNotification(ResManager.loadKDString("只有审核通过或等待付款的单据才可以“红冲”。",
                            "PublicReimListPlugin_6", "fi-er-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                BigDecimal approveamount = selectedDy.getBigDecimal("approveamount");
                Boolean isredoffset = selectedDy.getBoolean("isredoffset");

                // A bill that is already red-offset and whose approveamount has fallen to zero has
                // nothing left to offset. For example, 0.00 counts as zero here because compareTo
                // ignores scale.
                if (isredoffset && approveamount.compareTo(BigDecimal.ZERO) == 0) {
                    view.showTipNotification(ResManager.loadKDString("不允许超额红冲。",
                            "PublicReimListPlugin_7", "fi-er-formplugin",new Object[0]));

                    args.setCancel(true);
                    return;
                }

                boolean isbeforeshare = selectedDy.getBoolean("isbeforeshare");
                if (isbeforeshare) {
                    view.showTipNotification(ResManager.loadKDString("存在费用分摊的单据，不支持红冲。",
                            "PublicReimListPlugin_5", "fi-er-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (selectedDy != null && selectedDy.getBoolean("ischangeinvoice")) {
                    view.showTipNotification(ResManager.loadKDString("已换发票的单据不支持红冲。",
                            "ErLoanBaseBillList_18", "fi-er-formplugin",new Object[0]));
                    return;
                }
                // A bill with a voucher is blocked unless the OffsetControl config is the exact
                // string true.
                if (selectedDy != null && selectedDy.getBoolean("hasvoucher")
                        && !"true".equals(ErStdConfig.get("OffsetControl"))) {
                    view.showTipNotification(ResManager.loadKDString("已生成凭证的单据不支持红冲。",
                            "PublicReimListPlugin_13", "fi-er-formplugin",new Object[0]));
                    return;
                }

                // Finds the bills pushed downstream from this one. The map is keyed by target
                // entity name, and a share, payable or withholding bill blocks red offset whatever
                // its status.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(
                        "er_publicreimbursebill",
                        new Long[]{(Long) args.getListSelectedData().get(0).getPrimaryKeyValue()}
                );
                if (targetBills.containsKey("er_expensesharebill") ||
                        targetBills.containsKey("ap_finapbill") ||
                        targetBills.containsKey("er_withholdingbill")) {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在下游\"费用分摊单\"或\"财务应付单\"或\"费用预提单\"，不允许红冲。",
                            "PublicReimListPlugin_12", "fi-er-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 下游存在在途的代发单、付款单或挂账付款申请单时不允许红冲
                final EntityInfo agent = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C", "E"}).entityName("cas_agentpaybill").entryName("entry").sourceName("sourcebillid").build();
                final EntityInfo pay = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C", "E", "J"}).entityName("cas_paybill").entryName("entry").sourceName("e_sourcebillid").build();
                final EntityInfo applypay = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C", "D", "E", "F"}).entityName("er_applypaybill").entryName("accountentry").sourceName("recsrcbillid").build();
                final List<EntityInfo> res = new ArrayList<>(2);
                res.add(agent);
                res.add(pay);
                res.add(applypay);
                boolean isHasOnWayBills = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(),
                        (Long) args.getListSelectedData().get(0).getPrimaryKeyValue(), res);
                if (isHasOnWayBills) {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在在途下游\"代发单\"或\"付款单\"或\"挂账付款申请单\"，不允许红冲。",
                            "PublicReimListPlugin_11", "fi-er-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //以编辑状态打开所选单据进行红冲
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("isredoffset", "true");
                formShowParameter.setFormId(view.getEntityTypeId());
                formShowParameter.setBillStatus(BillOperationStatus.EDIT);
                formShowParameter.setPkId(selectId);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "redoffset"));
                view.showForm(formShowParameter);
                break;
            case "pushapplypay":
                Set<Long> selectbills = args.getListSelectedData().stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toSet());
                // When several bills are selected, the first run shows a confirm listing the merge
                // preconditions and cancels itself, while a single bill goes straight through.
                // Once the field is false, a multi-bill push runs without the prompt.
                if (selectbills.size() > 1 && ispushapplypay) {
                    this.getView().showConfirm(ResManager.loadKDString("多张对公报销单合并生成一张挂账付款申请单的前提是：单据头的关联业务、往来类型、申请人公司、费用承担公司及是否启用多币种都相同。",
                            "PublicReimListPlugin_9", "fi-er-formplugin",new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(pushapplypay));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the pushapplypay callback. On Yes it sets the pushapplypay option variable,
     * clears ispushapplypay so that beforeDoOperation skips the prompt, and invokes the operation
     * again; any other answer leaves the push unrun.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        if (pushapplypay.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(pushapplypay, "true");
                ispushapplypay = Boolean.FALSE;
                this.getView().invokeOperation(pushapplypay, operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        // Only genbeforeshare reloads the billlistap grid, and other operations keep the default
        // handling.
        if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey())) {
            //费用拆分发生改变时，刷新单据
            refreshList();
        }
    }

    /**
     * Reloads the list once the red-offset bill tab closes, so the list shows the bill's new
     * status and amounts.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "redoffset":
                getView().invokeOperation("refresh");
                break;
        }
    }

    private void refreshList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Queries the bill under the list's current row by id and returns only the listed fields, or
     * null when no record matches, which the modifyforredoffset case checks. The primary key is
     * cast to Long.
     */
    private DynamicObject getSelectPublicReimburseBill() {
        ListView view = (ListView) this.getView();
        String entityName = view.getListModel().getEntityId();
        Long pkId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return QueryServiceHelper.queryOne(entityName, "billstatus,approveamount,isbeforeshare,billno,detailtype,reimbursetype,isredoffset,hasvoucher,ischangeinvoice",
                new QFilter[]{new QFilter("id", QCP.equals, pkId)});
    }

    /**
     * Only a new bill, one with no pkId, opened while the flag is set gets reimbursetype=asset and
     * the asset caption. The flag is removed on every show, so it affects at most one opening.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        Object billId = billShowParameter.getPkId();
        if (billId == null){
            String isAssetBillStr = getPageCache().get("isAssetBill");
            boolean isAssetBill = Boolean.parseBoolean(isAssetBillStr);
            if (isAssetBill){
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("reimbursetype","asset");
                billShowParameter.setCustomParams(customParams);
                billShowParameter.setCaption(ResManager.loadKDString("资产报账单",
                        "PublicReimListPlugin_4", "fi-er-formplugin",new Object[0]));
            }
        }
        getPageCache().remove("isAssetBill");
    }


    /**
     * Applies a license check only when the list opens under app dhc for er_publicreimbursebill;
     * any other app or bill form returns without a check. A menupath of dhc_expenseaccounting
     * checks EXP, dhc_vendorpayment checks CEXP, and any other menupath passes both ids to
     * checkLicenseByAppIds.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        if (!StringUtils.equalsIgnoreCase("dhc", appId)) {
            return;
        }

        final String billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
        if (!"er_publicreimbursebill".equals(billFormId)) {
            return;
        }
        String menupath = (String) formShowParameter.getCustomParam("menupath");
        if (StringUtils.isNotEmpty(menupath) && "dhc_expenseaccounting".equals(menupath)) {
            LicenseUtils.checkLicenseByAppId(e, "EXP");
            return;
        }
        if (StringUtils.isNotEmpty(menupath) && "dhc_vendorpayment".equals(menupath)) {
            LicenseUtils.checkLicenseByAppId(e, "CEXP");
            return;
        }
        LicenseUtils.checkLicenseByAppIds(e, new String[]{"EXP", "CEXP"});
    }


}
