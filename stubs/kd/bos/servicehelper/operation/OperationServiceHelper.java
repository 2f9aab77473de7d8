// Stand-in for the host platform: runs an operation on bills through the operation runner (with the operation plug-ins
// and validators that the registry names). Its own work: save, submit, audit and their undoing set the status field
// ("billstatus" of bills, else "status": A saved, B submitted, audited the status its shape names 审核通过, else C) and store the bills; delete removes them and takes back their write-backs;
// after save, submit and audit the write-back rules of the conversion links run, and excess undoes the work.
// A bill saved or submitted with no number gets one (ENTITY-yyyyMMdd-000001). Other operation keys change no data;
// a key that the form's layout names does the work of its kind. As the host's operations check a bill's status first,
// un-audit takes only an audited bill and delete refuses a submitted or audited one, each with a message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.WriteBackRunner;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {

    private static final List<String> LOG = new ArrayList<String>();

    /** The operations run so far ("opKey entity pk: success|failed"). */
    public static synchronized List<String> getLog() {
        return new ArrayList<String>(LOG);
    }

    public static OperationResult executeOperate(final String operationKey, final String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        final String kind = kd.bos.mvc.form.FormLayouts.kindOf(entityName, operationKey);
        OperationResult result = refused(kind.toLowerCase(), dataEntities);
        result = result != null ? result : OperationRunner.execute(entityName, operationKey, dataEntities, option, new Consumer<DynamicObject[]>() {
            @Override
            public void accept(DynamicObject[] bills) {
                work(kind, entityName, bills);
            }
        });
        synchronized (OperationServiceHelper.class) {
            for (DynamicObject bill : dataEntities == null ? new DynamicObject[0] : dataEntities) {
                LOG.add(operationKey + " " + entityName + " " + bill.getPkValue() + ": " + (result.isSuccess() ? "success" : "failed"));
            }
        }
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

    /** The bills whose status the operation does not take (un-audit: not audited; delete: submitted or audited); null when none. */
    private static OperationResult refused(String kind, DynamicObject[] bills) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills == null ? new DynamicObject[0] : bills) {
            if (!bill.containsProperty("billstatus")) {
                continue;
            }
            String status = bill.getString("billstatus");
            boolean audited = audited(bill, "billstatus").equals(status);
            if ("unaudit".equals(kind) && !audited) {
                result.addErrorInfo(new OperateErrorInfo("StatusCheck", bill.getPkValue(), "单据未审核，不能反审核。"));
            } else if ("delete".equals(kind) && (audited || "B".equals(status))) {
                result.addErrorInfo(new OperateErrorInfo("StatusCheck", bill.getPkValue(), "单据已提交或已审核，不能删除。"));
            }
        }
        return result.getAllErrorInfo().isEmpty() ? null : result;
    }

    private static void work(String operationKey, String entityName, DynamicObject[] bills) {
        String key = operationKey.toLowerCase();
        try (TXHandle tx = TX.requiresNew()) {
            for (DynamicObject bill : bills) {
                run(key, entityName, bill);
            }
            List<String> errors = new ArrayList<String>();
            if ("delete".equals(key) || isSave(key) || isSubmit(key) || "audit".equals(key)) {
                errors = WriteBackRunner.afterOperation(entityName, operationKey, bills);
            }
            if (!errors.isEmpty()) {
                tx.markRollback();
                throw new KDBizException(String.join("\n", errors));
            }
        }
    }

    private static boolean isSave(String key) {
        return "save".equals(key) || "saveandnew".equals(key);
    }

    private static boolean isSubmit(String key) {
        return "submit".equals(key) || "submitandnew".equals(key);
    }

    private static void run(String key, String entityName, DynamicObject bill) {
        String status = bill.containsProperty("billstatus") || !bill.containsProperty("status") ? "billstatus" : "status";
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject stored = MemoryStore.stored("bos_user", userId);
        Object user = stored != null ? stored : (Object) userId;
        Date now = new Date();
        if (isSave(key) || isSubmit(key)) {
            number(entityName, bill, now);
        }
        if (isSave(key)) {
            if (bill.getString(status).isEmpty()) {
                bill.set(status, "A");
            }
            stamp(bill, user, now);
            MemoryStore.saveOne(bill);
        } else if (isSubmit(key)) {
            bill.set(status, "B");
            stamp(bill, user, now);
            MemoryStore.saveOne(bill);
        } else if ("unsubmit".equals(key)) {
            bill.set(status, "A");
            MemoryStore.saveOne(bill);
        } else if ("audit".equals(key)) {
            bill.set(status, audited(bill, status));
            bill.set("auditor", user);
            bill.set("auditdate", now);
            MemoryStore.saveOne(bill);
        } else if ("unaudit".equals(key)) {
            bill.set(status, "B");
            bill.set("auditor", null);
            bill.set("auditdate", null);
            MemoryStore.saveOne(bill);
        } else if ("delete".equals(key)) {
            MemoryStore.delete(entityName, new Object[] {bill.getPkValue()});
        }
    }

    /** The status of an audited bill: the one its shape names 审核通过 (the application's bills: E), else C. */
    private static String audited(DynamicObject bill, String status) {
        Object field = bill.getDynamicObjectType().getProperties().get(status);
        if (field instanceof kd.bos.entity.property.ComboProp) {
            for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) field).getComboItems()) {
                if ("审核通过".equals(String.valueOf(item.getName()))) {
                    return item.getValue();
                }
            }
        }
        return "C";
    }

    /** The numbers given so far, by entity and day. */
    private static final java.util.Map<String, Integer> NUMBERS = new java.util.HashMap<String, Integer>();

    /** A bill saved with no number gets the next of its entity and day, as the coding rule gives it: ENTITY-yyyyMMdd-000001. */
    private static synchronized void number(String entityName, DynamicObject bill, Date now) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        String field = type instanceof kd.bos.entity.BillEntityType ? ((kd.bos.entity.BillEntityType) type).getBillNo() : "billno";
        if (!bill.containsProperty(field) || !bill.getString(field).isEmpty()) {
            return;
        }
        String prefix = entityName + "-" + new java.text.SimpleDateFormat("yyyyMMdd").format(now) + "-";
        Integer last = NUMBERS.get(prefix);
        int next = last == null ? 1 : last + 1;
        NUMBERS.put(prefix, next);
        bill.set(field, prefix + String.format("%06d", next));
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
