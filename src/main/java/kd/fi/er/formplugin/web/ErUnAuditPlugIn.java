/*
 * Requires opinion text before a selected bill can be un-audited, and keeps a newest-first log of
 * those opinions in the bill's "unauditmsg" field. On the first "unaudit" request,
 * beforeDoOperation checks for a single selected bill in status "E", cancels the request and opens
 * the modal "er_unauditmsg" form. closedCallBack then re-invokes "unaudit" with option variables
 * that carry the opinion and let the second pass through. After a successful un-audit,
 * afterDoOperation prepends a stamped entry to the stored text, and smartSave drops the oldest
 * lines when the result would pass 1000 characters.
 */
package kd.fi.er.formplugin.web;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.formplugin.util.FormOperateUtil;

@Deprecated
public class ErUnAuditPlugIn extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(ErUnAuditPlugIn.class);
    /**
     * Every instance and thread shares this one formatter, so each format call runs inside a lock
     * on it; SimpleDateFormat keeps mutable state while it formats.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        // Only a successful "unaudit" writes to the log; failed runs and other operations leave
        // the stored text unchanged.
        if(!operateKey.equals("unaudit")) return;
        if(!args.getOperationResult().isSuccess()) return;
        try {
            StringBuilder msgBuilder = new StringBuilder();
            String msg = "";
            // The opinion arrives as the "msg" option variable set in closedCallBack; when that
            // variable is absent, the empty default is kept.
            msg = source.getOption().getVariableValue("msg", msg);
            Date now = new Date();
            String time;
            synchronized (SDF) {
                time = SDF.format(now);
            }
            Map<String, Object> currUserInfo = UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId());
            String currUserName = (String) currUserInfo.get("name");
            // Builds one log entry from the time, the current user's name and the opinion, in the
            // order of the localized pattern's placeholders.
            msg = String.format(ResManager.loadKDString("%1$s %2$s 反审核意见：%3$s", "ErUnAuditPlugIn_0", "fi-er-formplugin", new Object[0]), time, currUserName, msg);
            msgBuilder.append(msg);
            // Only the first selected row is read, because beforeDoOperation has already cancelled
            // any un-audit with several rows selected.
            ListSelectedRow item = rows.get(0);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(item.getPrimaryKeyValue(), source.getEntityId());
            String preMsg = obj.getString("unauditmsg");
            if(preMsg != null && !preMsg.equals("")){
                // The new entry goes first and the earlier text follows after CRLF, so the log
                // reads newest-first.
                msgBuilder.append("\r\n").append(preMsg);
            }
            obj.set("unauditmsg", msgBuilder.toString());
            // The 1000-character limit covers the new entry, the separator and all earlier entries
            // together.
            if(msgBuilder.length() <= 1000)
                SaveServiceHelper.save(new DynamicObject[]{obj});
            else{
                if(preMsg != null && !preMsg.equals(""))
                    smartSave(obj, preMsg, msg, msgBuilder);
            }
        }catch(Exception exception){
            // Any failure while building or saving the text is logged and swallowed, so the
            // completed un-audit itself is not reported as failed.
            log.error("保存反审核建议出错，:{}",exception.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        if(operateKey.equals("unaudit")){
            // With nothing selected, the operation proceeds without any of the checks below.
            if(rows.isEmpty()) return;
            if(FormOperateUtil.isMultiSelect(rows)) {
                getView().showTipNotification(ResManager.loadKDString("单据不支持批量反审核。", "ErUnAuditPlugIn_1", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billStatus = rows.get(0).getBillStatus();
            if (!"E".equals(billStatus)) {
                log.info(String.format("ErUnAuditPlugIn.billStatus=%s",billStatus));
                getView().showTipNotification(ResManager.loadKDString("单据非审核通过状态，无法进行反审核。", "ErUnAuditPlugIn_2", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The first request carries no "er_unauditmsg" variable, so the default "FALSE"
            // cancels it and opens the opinion form. The request re-invoked from closedCallBack
            // sets the variable to "true" and goes on.
            String variableValue = source.getOption().getVariableValue("er_unauditmsg","FALSE");
            log.info(String.format("ErUnAuditPlugIn.ER_UNAUDITMSG=%s",variableValue));
            if("FALSE".equals(variableValue)){
                args.setCancel(true);
                openInputPage();
            }
        }
    }

    // Drops the oldest earlier opinions (at the end) until the text fits within 1000 characters
    private void smartSave(DynamicObject obj, String preMsg, String msg, StringBuilder currMsg){
        // The text is split on CRLF, so an earlier opinion whose own text held line breaks is
        // trimmed one line at a time.
        ArrayList<String> msgs = new ArrayList<>(Arrays.asList(preMsg.split("\r\n")));
        StringBuilder result = new StringBuilder(msg);
        // Example: a combined length of 1030 gives lenDiff 30. Dropping a last line of 20
        // characters counts 22 with its separator, still under 30, so the next line of 15 is also
        // dropped (39 in total), and the saved text is 991 characters.
        int lenDiff = currMsg.length() - 1000;
        int cutLen =0;
        int size = msgs.size();
        for(int i = size -1;i>= 0;i--){
            String currStr = msgs.get(i);
            // Each removed line also takes away the two-character CRLF that joined it, hence the
            // +2.
            cutLen += (currStr.length() + 2);
            msgs.remove(i);
            if(cutLen >= lenDiff)
                break;
        }
        for(int i = 0;i < msgs.size(); i++){
            result.append("\r\n").append(msgs.get(i));
        }
        obj.set("unauditmsg", result.toString());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private void openInputPage(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_unauditmsg");
        // closedCallBack matches on the action id "er_unauditmsg" to recognise what this form
        // returns.
        parameter.setCloseCallBack(new CloseCallBack(this,"er_unauditmsg"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent clbkEvent) {
        if(clbkEvent.getActionId().equals("er_unauditmsg")){
            String returnData = (String) clbkEvent.getReturnData();
            // A null return ends here, and the un-audit stays cancelled.
            if(returnData == null) return;
            Map<String, Object> rd =(Map<String, Object>)SerializationUtils.fromJsonString(returnData,Map.class);
            String msg;
            // A msg value that is not a String falls back to an empty opinion.
            try{
                msg = (String) rd.get("msg");
            }catch(Exception exception){msg = "";}
            String opKey;
            try{
                opKey = (String) rd.get("OP");
            }catch(Exception exception){opKey = "";}
            // Only the "btnok" result re-invokes the operation; any other OP value leaves the
            // un-audit cancelled.
            if(opKey.equals("btnok")){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("er_unauditmsg", "true");
                operateOption.setVariableValue("msg", msg);
                operateOption.setVariableValue("SpecialDataPerm_CurrentAppId",this.getView().getFormShowParameter().getAppId());
                // This call re-enters beforeDoOperation with er_unauditmsg set to "true", so the
                // request passes without reopening the form, and afterDoOperation later reads
                // "msg" from this option.
                this.getView().invokeOperation("unaudit",operateOption);
            }
        }
    }


}
