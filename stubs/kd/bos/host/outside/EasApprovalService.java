// Replacement of the outside EAS approval record service: answers the approval lines of a bill taken over from EAS from the records loaded into the store.
package kd.bos.host.outside;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * GET eas.approvalrecord.url?formId=FORMID&billId=ID: the approval records EAS keeps for the bill, a JSON array
 * in the order they were loaded. Records: {@value #RECORD} (billid and formid, the bill's and its form's;
 * aactdefname, userName, resultName, message, time, and children rows of the approvers of one activity).
 */
class EasApprovalService extends OutsideService {

    static final String RECORD = "eas_approvalrecord";

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        if (!"/".equals(path)) {
            return null;
        }
        JSONArray lines = new JSONArray();
        if (query.get("billId") == null) {
            return lines;
        }
        for (DynamicObject record : records(RECORD, "billid", query.get("billId"))) {
            if (same(record.get("formid"), query.get("formId"))) {
                lines.add(json(record, "billid", "formid"));
            }
        }
        return lines;
    }
}
