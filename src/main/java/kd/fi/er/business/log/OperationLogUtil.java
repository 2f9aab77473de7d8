/*
 * Builds one operation log record for a bill action, stamps it with the current user and time, and
 * saves it at once.
 */
package kd.fi.er.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The operation log of the bills (er_operationlog): who did what to which bill, in which form
 * and organisation.
 */
public class OperationLogUtil {

    public static void saveLogInfo(String billNo, MultiLangEnumBridge content, long orgId, String operateKey,
        MultiLangEnumBridge operateName, IFormView view) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_operationlog");
        log.set("billno", billNo);
        // Multilingual texts are resolved to a string when stored; a null content or operation
        // name is stored as empty text.
        log.set("content", content == null ? "" : content.loadKDString());
        log.set("org", orgId);
        log.set("opkey", operateKey);
        log.set("opname", operateName == null ? "" : operateName.loadKDString());
        // The form id comes from the view's entity; with no view it stays null.
        log.set("formid", view == null ? null : view.getEntityId());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        // Saved immediately as a one-record batch, so every call writes its own record.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
