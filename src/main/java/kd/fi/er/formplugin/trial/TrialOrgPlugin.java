/*
 * Applies pilot-unit control to expense forms and their list pages, checking against the owning
 * company whether a function is enabled for it. Listeners are registered on a fixed set of buttons
 * and three toolbars. Clicks, submits, data binding, new-data creation and company changes then
 * resolve a function key and a company and hand them to TrialOrgServiceHelper. On list pages the
 * selected primary keys are passed instead, and on bill pages the company field's id is used. When
 * a confirm box returns the callback id ok, the form is closed.
 */
package kd.fi.er.formplugin.trial;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 试点单位控制：按单据所属公司校验相关功能是否启用
 */
public class TrialOrgPlugin extends AbstractMobBillPlugIn {
    private static Log logger = LogFactory.getLog(TrialOrgPlugin.class);

    /**
     * Keys of controls and menu items that trigger the check; the array is registered as click
     * targets and is also used as the filter in beforeItemClick and beforeClick.
     */
    private String[] buttons = {
            "mnutriprequest", // 差旅申请单菜单列表项
            "mnutripreimbur", // 差旅费报销单菜单列表项
            "mcostrequest", // 无申请单报销请求单
            "mblock_loan", // 差旅费借款单页签
            "mblock_reimburse", // 差旅费报销单页签
            "mblock_publicreimburse", // 费用报销单页签
            "flex_waiting", // 审批中按钮
            "flex_oustangding", // 待提报按钮
            "flex_receivable", // 待收款按钮
            "mbaritemap_trip",
            "printsetting",
            "book",
            "pushdown",
            "bar_pushpay",
            "reimbursebtn",
            "bar_vieworder",
            "loan",
            "reimburse",
            "bar_loan",
            "bar_push",
            "btn_loan",
            "btn_reimburse",
            "bar_reimburse",
            "bar_toreimburse",
            "mblock_dailyvehiclebil"
    };


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮注册点击事件
        this.addClickListeners(buttons);
        // 菜单选择事件
        this.addItemClickListeners("tbmain", "toolbarap", "bar_reim");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String function = TrialOrgServiceHelper.getFunction(this.getView()); //获取费用单据标识，如：tripreqbill差旅申请单
        logger.info("试点单位，afterCreateNewData校验");
        // On a list page for loan or trip request bills, the check is made by user rather than by
        // company: the view is cancelled only when the user has neither function.
        if (StringUtils.equals("bos_list", this.getModel().getDataEntityType().getName())
                && (StringUtils.equalsIgnoreCase("er_loanbill", function) || StringUtils.equalsIgnoreCase("er_tripreqbill", function))) {
            Long userId = CommonServiceHelper.getCurrentUserID();
            if (!TrialOrgServiceHelper.isHaveFunction(userId, "er_tripreqbill") && !TrialOrgServiceHelper.isHaveFunction(userId, "er_loanbill")) {
                TrialOrgServiceHelper.setViewAndClickCancel(null, this.getView());
            }
        } else {
            // All other cases, including list pages of other functions, take the company from the
            // organization on the current user's record; a missing user map or organization skips
            // the check.
            Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserID);
            if (userMap == null) {
                return;
            }
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (null != dept) {
                //进行逻辑判断，由部门取出公司，并且取出公司id
                Long deptId = (Long) dept.getPkValue();
                // The organization is resolved up to its company, and the id key of that company
                // is used for the trial check.
                Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                Long companyId = (Long) companyInfoMap.get("id");

                //根据单据标识，及所属公司，判断是否启用
                TrialOrgServiceHelper.trialControl(function, null, companyId, this.getView());
            }
        }


    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The key is searched for in the buttons joined by commas; a key not found there, e.g. one
        // from another toolbar item, leaves the click untouched.
        if (!StringUtils.join(buttons, ",").contains(key)) {
            return;
        }
        logger.info("试点单位，beforeItemClick校验");
        String function = TrialOrgServiceHelper.getClickFunction(key); //获取费用单据标识，如：tripreqbill差旅申请单
        if (StringUtils.equals("bos_list", this.getView().getModel().getDataEntityType().getName())) {
            // 列表情况，遍历判断列表数据是否都已启用
            BillList billList = (BillList) this.getControl("billlistap");
            List<Long> selectedIds = billList.getSelectedRows().stream().map(data -> (Long) data.getPrimaryKeyValue())
                    .collect(Collectors.toList());

            TrialOrgServiceHelper.listClickOp(evt, selectedIds, function, this.getView());

        } else {

            // The check needs both a company field on the form and a value in it; a bill with an
            // empty company passes without a check.
            if (null != this.getView().getModel().getProperty("company")&&this.getModel().getDataEntity()
                    .getDynamicObject("company")!=null) {
                Long companyId = this.getModel().getDataEntity().getDynamicObject("company").getLong("id");
                TrialOrgServiceHelper.trialControl(function, evt, companyId, this.getView());
            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // List pages have no bill company here; their checks run from the click, submit and
        // new-data handlers.
        if (StringUtils.equals("bos_list", this.getView().getModel().getDataEntityType().getName())) {
            return;
        }

        // Both the form property and the loaded entity must carry a company field before its value
        // is read.
        if (null == this.getView().getModel().getProperty("company")
                || !getModel().getDataEntity(true).containsProperty("company")) {
            return;
        }
        logger.info("试点单位，afterBindData校验");
        logger.info("试点单位，值变更校验");
        // No event is passed, as in afterCreateNewData, because this check runs on binding rather
        // than on a user action.
        if (null != this.getModel().getValue("company")) {
            TrialOrgServiceHelper.trialControl(TrialOrgServiceHelper.getFunction(this.getView()), null, ((DynamicObject) this.getModel().getValue("company")).getLong("id"), this.getView());
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Same filter as in beforeItemClick, applied to the key of the clicked control.
        if (!StringUtils.join(buttons, ",").contains(key)) {
            return;
        }
        logger.info("试点单位，点击事件校验");
        String function = TrialOrgServiceHelper.getClickFunction(key); //获取费用单据标识，如：tripreqbill差旅申请单
        if (StringUtils.equals("bos_list", this.getView().getModel().getDataEntityType().getName())) {
            // 列表情况，遍历判断列表数据是否都已启用
            BillList billList = (BillList) this.getControl("billlistap");
            List<Long> selectedIds = billList.getSelectedRows().stream().map(data -> (Long) data.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            TrialOrgServiceHelper.listClickOp(evt, selectedIds, function, this.getView());
        } else {
            if (null != this.getView().getModel().getProperty("company")
                    && this.getModel().getDataEntity(true).getDynamicObject("company") != null) {
                Long companyId = this.getModel().getDataEntity(true).getDynamicObject("company").getLong("id");
                // 单据情况，单据是否都已启用
                TrialOrgServiceHelper.trialControl(function, evt, companyId, this.getView());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read, so the check uses that row's new company.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "company":
                logger.info("试点单位，值变更校验");
                // Clearing the company skips the check.
                if (newValue != null) {
                    TrialOrgServiceHelper.trialControl(TrialOrgServiceHelper.getFunction(this.getView()), null, ((DynamicObject) newValue).getLong("id"), this.getView());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object op = args.getSource();
        // Only the submit operation is checked; other operations pass through.
        if (op instanceof Submit) {
            logger.info("试点单位，提交校验");
            String function = TrialOrgServiceHelper.getFunction(this.getView());
            if (StringUtils.equals("bos_list", this.getView().getModel().getDataEntityType().getName())) {
                // On a list, the selected rows come from the operation arguments rather than from
                // the list control, and the helper receives the args so it can act on the
                // operation.
                List<Long> selectedIds = args.getListSelectedData().stream().map(data -> (Long) data.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                TrialOrgServiceHelper.listClickOp(args, selectedIds, function, this.getView());
            } else {
                if (null != this.getView().getModel().getProperty("company")
                        && this.getModel().getDataEntity(true).getDynamicObject("company") != null) {
                    Long companyId = this.getModel().getDataEntity(true).getDynamicObject("company").getLong("id");
                    logger.info("试点单位，提交校验，companyId== {}", companyId);
                    // 单据情况，单据是否都已启用
                    TrialOrgServiceHelper.trialControl(function, args, companyId, this.getView());
                }
            }


        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //确定的回调
        if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (!(this.getView() instanceof ListView)) {
                // Clearing the changed flag keeps the close from treating the bill as modified;
                // list views hold no bill data to clear.
                this.getModel().setDataChanged(false);
            }
            this.getView().close();

        }
    }
}
