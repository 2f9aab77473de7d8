/*
 * Drives the mobile list of contract bills. After binding, it shows or hides the project-owner
 * change button according to the stakeholderschange parameter of the current org. Opening a bill
 * is redirected into the floating form er_dlbill_tabap: the original form id, status, page id and
 * bill id travel as custom parameters, and the default open is cancelled. The frozen and unfrozen
 * operations pass the first selected row to ContractUtil and cancel the operation when it returns
 * false. The project-owner operation validates the selection and opens an F7 list of enabled
 * users, and closedCallBack then applies the chosen user ids to the selected bills.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.BaseBillListRefreshAuditor;

import org.apache.commons.lang3.StringUtils;

public class ContractMobileBillListPlugin extends BaseBillListRefreshAuditor implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeClick below only delegates to the base class, so these registrations add no click
        // handling of their own in this class.
        addClickListeners(new String[]{"btn_frozen", "btn_unfrozen", "btn_changprojectower"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The org id of the current request serves as the company whose parameter is looked up.
        Long companyId = RequestContext.get().getOrgId();
        String stakeHoldersChange = (String)ErCommonUtils.getEMParameter(companyId,"stakeholderschange");
        //如果值为空时，直接return
        if (StringUtils.isEmpty(stakeHoldersChange)) {
            return;
        }
        // "0" shows the button and "1" hides it. Any other non-empty value leaves the button's
        // visibility unchanged.
        switch (stakeHoldersChange) {
            case "0":
                getView().setVisible(Boolean.TRUE,"btn_changprojectower");
                break;
            case "1":
                getView().setVisible(Boolean.FALSE,"btn_changprojectower");
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // The wrapper form gets the original bill id through this map, and the pkId is then
        // cleared on the original parameter.
        Map<String, Object> customParam = new HashMap();
        Long billId = (Long)billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        // The caption comes from the original form's configuration, so the floating wrapper
        // carries the bill's own title.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // For anything other than a new bill, the status comes from the currently selected list
        // row, not from the show parameter.
        if(e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW){
            String billStatus =  ((IListView)getView()).getCurrentSelectedRowInfo().getBillStatus();
            //此处需要考虑变更执行中的状态，应该按照审核态处理
            if(ErBillStatusEnum.C.toString().equals(billStatus)
                    || ErBillStatusEnum.E.toString().equals(billStatus)
                    || ErBillStatusEnum.F.toString().equals(billStatus)
                    || ErBillStatusEnum.G.toString().equals(billStatus)
                    || ErBillStatusEnum.H.toString().equals(billStatus)
                    || ErBillStatusEnum.I.toString().equals(billStatus)
                    || "J".equals(billStatus)){
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                // The status value is read again after the change, so the wrapper receives the
                // audit status instead of the value stored at the first put. For the other
                // statuses that earlier value stays.
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }
        // Cancelling stops the default bill form from opening, so only the wrapper form is shown.
        e.setCancel(true);
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        switch (operateKey) {
            case "frozen":
                // Only the first selected row is frozen. With no selection the operation goes
                // ahead without calling ContractUtil.
                ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
                if (null != listSelectedRows && listSelectedRows.size() > 0) {
                    if (!ContractUtil.froze((Long)listSelectedRows.get(0).getPrimaryKeyValue(), getView())) {
                        args.setCancel(true);
                    }
                }
                break;
            case "unfrozen":
                ListSelectedRowCollection listSelectedRowCol = args.getListSelectedData();
                // As with freezing, only the first selected row is passed, and a false result
                // cancels the operation.
                if (null != listSelectedRowCol && listSelectedRowCol.size() > 0) {
                    if (!ContractUtil.unFroze((Long)listSelectedRowCol.get(0).getPrimaryKeyValue(), getView())) {
                        args.setCancel(true);
                    }
                }
                break;
            case "changedprojectower":
                // 更换项目负责人
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                IMobileListView view = (MobileListView)getView();
                //判断选中单据是否允许更换项目负责人
                boolean res = ContractUtil.checkChangeProjectOwer(selectedRows, view);
                //检查不通过
                if (res) {
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                //弹出人员F7列表，只显示启用的人员
                ListFilterParameter lfp = new ListFilterParameter();
                lfp.setFilter(new QFilter("enable", "=", Boolean.TRUE));
                // This plugin is passed in with the view, and closedCallBack below handles the
                // returned action id projectower. The last case has no break, which is harmless
                // because nothing follows it.
                ContractUtil.createShowMobileF7ListForm("bos_user", true, view, this, lfp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id is compared ignoring case.
        if (StringUtils.equalsIgnoreCase(actionId, "projectower")) {
            // 选中人员后进行操作
            List<ListSelectedRow> selectUsers = (List)evt.getReturnData();
            // Collecting the ids into a set removes duplicates. A null or empty return leaves
            // every bill unchanged.
            Set<Long> ids = new HashSet();
            if (null == selectUsers || selectUsers.size() == 0) {
                return;
            }

            selectUsers.stream().forEach((v) -> {
                ids.add((Long)v.getPrimaryKeyValue());
            });
            IMobileListView view = (MobileListView)getView();
            ContractUtil.setUsersToSelectedBillProjectOwer(ids, view, "er_contractbill");
        }
    }
}
