/*
 * Drives a list page for stakeholder changes. After binding, an expense parameter of the current
 * organization decides which buttons show: the value "1" shows only the change-flow button, while
 * null or any other value shows the project-owner change and batch-add buttons instead. Before the
 * pushstakeholders operation runs, each selected row's downstream bills are looked up through the
 * business-flow tracker. The operation is cancelled with a tip as soon as one row already has a
 * stakeholder change bill in a status from A to D.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErStakeHoldersChangeBtnListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(ErStakeHoldersChangeBtnListPlugin.class);
    /**
     * Toolbar keys toggled in afterBindData: the first is the flow button, the next two are the
     * direct-edit buttons, and the last is the parameter name read for the organization.
     */
    private static final String CHANGE_STAKEHOLDER_FLOW ="changestakeholderflow";
    private static final String CHANGE_PROJECT_OWNER= "changedprojectower";
    private static final String BATCH_ADDPROJECT_OWER ="batchaddprojectower";
    private static final String STAKEHOLDERS_CHANGE ="stakeholderschange";

    @Override
    public void afterBindData(EventObject e) {
       Long companyId = RequestContext.get().getOrgId();
       // The organization comes from the request context, that is the user's current org, not from
       // any selected row.
       String stakeHoldersChange = (String)ErCommonUtils.getEMParameter(companyId, STAKEHOLDERS_CHANGE);
       logger.info("干系人变更流程参数:"+stakeHoldersChange);
       // A missing parameter is handled the same way as the default branch below, like any value
       // other than "1".
       if(stakeHoldersChange == null){
           this.getView().setVisible(Boolean.FALSE,new String[]{CHANGE_STAKEHOLDER_FLOW});
           this.getView().setVisible(Boolean.TRUE,new String[]{CHANGE_PROJECT_OWNER,BATCH_ADDPROJECT_OWER});
           return;
       }
       switch (stakeHoldersChange){
           case "1":
               this.getView().setVisible(Boolean.FALSE,new String[]{CHANGE_PROJECT_OWNER,BATCH_ADDPROJECT_OWER});
               this.getView().setVisible(Boolean.TRUE,new String[]{CHANGE_STAKEHOLDER_FLOW});
               break;
           default:
               this.getView().setVisible(Boolean.FALSE,new String[]{CHANGE_STAKEHOLDER_FLOW});
               this.getView().setVisible(Boolean.TRUE,new String[]{CHANGE_PROJECT_OWNER,BATCH_ADDPROJECT_OWER});
       }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "pushstakeholders":
                IListView listView = (IListView)this.getView();
                ListSelectedRowCollection selectedRows =  listView.getSelectedRows();
                String billFormId = ((ListView) listView).getEntityTypeId();
                // Rows are checked one at a time, with one tracker query per row; the loop stops
                // at the first blocked row, so only one tip is shown.
                for(int i = 0;i<selectedRows.size();i++){
                    ListSelectedRow listSelectedRow = selectedRows.get(i);
                    Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(billFormId, new Long[]{primaryKeyValue});
                    // A row with no downstream bills at all cannot be blocked and is skipped.
                    if(targetBills.size() == 0) continue;
                    boolean judge = judgeTargetBillStatus(targetBills);
                    if(judge){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString(
                                                            "对应单据已存在变更申请流程，请等流程结束后再进行变更。",
                                                            "ErStakeHoldersChangeBillPlugin_03",
                                                            "fi-er-formplugin",
                                                            new Object[0]));
                        break;
                    };

                }
                break;
            default:
        }

    }

    /** 判断下游变更单据是否仍处于流程中*/
    private boolean judgeTargetBillStatus(Map<String, HashSet<Long>> targetBills){
        // Downstream bills of other types never block a new change.
        if (!targetBills.containsKey("er_stakeholderchangebill")) {
            return false;
        }
        //处于这些状态时，不允许再次变更
        String cancelPushBillStatus = "A,B,C,D";
        HashSet<Long> billIds = targetBills.get("er_stakeholderchangebill");
        DynamicObjectCollection billData = QueryServiceHelper.query("er_stakeholderchangebill",
                "id,billstatus",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for(int i = 0 ;i < billData.size();i++){
            DynamicObject dynamicObject = billData.get(i);
            String billStatus = dynamicObject.getString("billstatus");
            // The status is searched for in the comma-separated list: e.g. B is found and returns
            // true, while E is not found; the first matching bill decides.
            if(cancelPushBillStatus.contains(billStatus)){
                return true;
            }
        }
        return false;
    }
}
