// Stand-in for the host platform: runs an operation on bills in the store. save/submit/audit and their undoing set the
// status fields ("billstatus" of bills, else "status": A saved, B submitted, C audited); delete removes the bills.
// The first commit has no operation plug-ins or validators, and the registry names none: none are called.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFTracker;
import kd.bos.entity.botp.runtime.WriteBackRunner;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private static final List<String> LOG = new ArrayList<String>();

    /** The operations run so far ("opKey entity pk"). */
    public static synchronized List<String> getLog() {
        return new ArrayList<String>(LOG);
    }

    /**
     * Runs the operation on the bills; after save, submit and audit the write-back rules of the links the
     * conversion made are run: excess messages fail the operation (the bills' changes are undone).
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        try (TXHandle tx = TX.requiresNew()) {
            for (DynamicObject bill : dataEntities) {
                run(operationKey, entityName, bill);
            }
            List<String> errors = new ArrayList<String>();
            if ("delete".equals(operationKey)) {
                Object[] ids = new Object[dataEntities.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = dataEntities[i].getPkValue();
                }
                BFTracker.removeTargets(entityName, ids);
            } else if ("save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey)) {
                errors = WriteBackRunner.afterOperation(entityName, operationKey, dataEntities);
            }
            if (!errors.isEmpty()) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(String.join("\n", errors));
                return result;
            }
        }
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<DynamicObject>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.loadOne(entityName, pk, null);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operationKey, entityName, bills.toArray(new DynamicObject[0]), option);
    }

    private static void run(String operationKey, String entityName, DynamicObject bill) {
        String status = bill.containsProperty("billstatus") || !bill.containsProperty("status") ? "billstatus" : "status";
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject stored = MemoryStore.stored("bos_user", userId);
        Object user = stored != null ? stored : (Object) userId;
        Date now = new Date();
        switch (operationKey) {
            case "save":
                if (bill.getString(status).isEmpty()) {
                    bill.set(status, "A");
                }
                stamp(bill, user, now);
                MemoryStore.saveOne(bill);
                break;
            case "submit":
                bill.set(status, "B");
                stamp(bill, user, now);
                MemoryStore.saveOne(bill);
                break;
            case "unsubmit":
                bill.set(status, "A");
                MemoryStore.saveOne(bill);
                break;
            case "audit":
                bill.set(status, "C");
                bill.set("auditor", user);
                bill.set("auditdate", now);
                MemoryStore.saveOne(bill);
                break;
            case "unaudit":
                bill.set(status, "B");
                bill.set("auditor", null);
                bill.set("auditdate", null);
                MemoryStore.saveOne(bill);
                break;
            case "delete":
                MemoryStore.delete(entityName, new Object[] {bill.getPkValue()});
                break;
            default:
                MemoryStore.saveOne(bill);
                break;
        }
        synchronized (OperationServiceHelper.class) {
            LOG.add(operationKey + " " + entityName + " " + bill.getPkValue());
        }
    }

    private static void stamp(DynamicObject bill, Object user, Date now) {
        if (!bill.getValueNames().contains("creator") || bill.get("creator") == null) {
            bill.set("creator", user);
            bill.set("createtime", now);
        }
        bill.set("modifier", user);
        bill.set("modifytime", now);
    }
}
