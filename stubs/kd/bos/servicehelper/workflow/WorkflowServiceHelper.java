// Stand-in for the host platform: workflow questions answered from the store's "wf_task" records
// (businesskey, processinstanceid, approver, status); what it is asked to do is recorded there.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    private static final String TASKS = "wf_task";

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> approvers = new ArrayList<Long>();
        for (DynamicObject t : MemoryStore.find(TASKS, new QFilter[] {new QFilter("businesskey", "=", businessKey)})) {
            if (!"abandoned".equals(t.getString("status")) && t.getLong("approver") != 0L && !approvers.contains(t.getLong("approver"))) {
                approvers.add(t.getLong("approver"));
            }
        }
        return approvers;
    }

    /** The bill's running process instance, or null when it has none. */
    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        for (DynamicObject t : MemoryStore.find(TASKS, new QFilter[] {new QFilter("businesskey", "=", businessKey)})) {
            if (!"abandoned".equals(t.getString("status"))) {
                return t.getLong("processinstanceid");
            }
        }
        return null;
    }

    /** Ends the process instance: its tasks are marked abandoned. */
    public static void abandon(Long processInstanceId) {
        List<DynamicObject> tasks = MemoryStore.find(TASKS, new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)});
        for (DynamicObject t : tasks) {
            DynamicObject changed = MemoryStore.loadOne(TASKS, t.getPkValue(), null);
            changed.set("status", "abandoned");
            MemoryStore.saveOne(changed);
        }
    }

    /** The process status of each bill; a bill without a process has an empty list. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> map = new HashMap<String, List<BizProcessStatus>>();
        for (String key : businessKeys) {
            map.put(key, new ArrayList<BizProcessStatus>());
        }
        return map;
    }
}
