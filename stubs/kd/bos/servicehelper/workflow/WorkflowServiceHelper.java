// Stand-in for the host platform: workflow questions answered from the store's "wf_task" records
// (businesskey, processinstanceid, nodename, approver, status: running, completed or abandoned);
// what it is asked to do is recorded there.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    private static final String TASKS = "wf_task";

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> approvers = new ArrayList<Long>();
        for (DynamicObject t : MemoryStore.find(TASKS, new QFilter[] {new QFilter("businesskey", "=", businessKey)})) {
            if ("running".equals(t.getString("status")) && t.getLong("approver") != 0L && !approvers.contains(t.getLong("approver"))) {
                approvers.add(t.getLong("approver"));
            }
        }
        return approvers;
    }

    /** The bill's running process instance, or null when it has none. */
    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        for (DynamicObject t : MemoryStore.find(TASKS, new QFilter[] {new QFilter("businesskey", "=", businessKey)})) {
            if ("running".equals(t.getString("status"))) {
                return t.getLong("processinstanceid");
            }
        }
        return null;
    }

    /** Ends the process instance: its running tasks are marked abandoned. */
    public static void abandon(Long processInstanceId) {
        List<DynamicObject> tasks = MemoryStore.find(TASKS, new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)});
        for (DynamicObject t : tasks) {
            if (!"running".equals(t.getString("status"))) {
                continue;
            }
            DynamicObject changed = MemoryStore.loadOne(TASKS, t.getPkValue(), null);
            changed.set("status", "abandoned");
            MemoryStore.saveOne(changed);
        }
    }

    /**
     * Where the process of each bill stands, for the bills that have one: the current node and its approvers while
     * a task runs (status "1"), else ended (status "2").
     */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> map = new HashMap<String, List<BizProcessStatus>>();
        for (String key : businessKeys) {
            List<DynamicObject> tasks = MemoryStore.find(TASKS, new QFilter[] {new QFilter("businesskey", "=", key)});
            if (tasks.isEmpty()) {
                continue;
            }
            StringBuilder approvers = new StringBuilder();
            String node = null;
            for (DynamicObject t : tasks) {
                String status = t.getString("status");
                if ("completed".equals(status) || "abandoned".equals(status)) {
                    continue;
                }
                if (node == null) {
                    node = t.getString("nodename");
                }
                DynamicObject user = MemoryStore.stored("bos_user", t.getLong("approver"));
                if (user != null) {
                    approvers.append(approvers.length() > 0 ? "," : "").append(user.getLocaleString("name").getLocaleValue());
                }
            }
            BizProcessStatus ps = new BizProcessStatus();
            ps.setBusinessKey(key);
            if (node == null) {
                ps.setProcessStatus("2");
                ps.setProcessStatusName(ResManager.loadKDString("流程已结束", "WorkflowServiceHelper_0", "bos-servicehelper"));
            } else {
                ps.setProcessStatus("1");
                ps.setProcessStatusName(ResManager.loadKDString("审批中", "WorkflowServiceHelper_1", "bos-servicehelper"));
                ps.setCurrentNodeName(node);
                ps.setParticipantName(approvers.toString());
            }
            List<BizProcessStatus> list = new ArrayList<BizProcessStatus>();
            list.add(ps);
            map.put(key, list);
        }
        return map;
    }
}
