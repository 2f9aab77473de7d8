// Stand-in for the host platform: the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;

/** A form view over a bill: also holds the bill's status. */
public class BillView extends FormView implements IBillView {
    public BillView(BillShowParameter showParameter, BillModel model) {
        super(showParameter, model);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        ((BillShowParameter) showParameter).setBillStatus(status);
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return ((BillShowParameter) showParameter).getBillStatus();
    }

    /**
     * A bill a push made (its show parameter names the page its data waits under) opens on that
     * data, links to its source rows included, instead of new data; its plug-ins bind it as pushed.
     */
    @Override
    protected void createNewData() {
        String cachePageId = ((BillShowParameter) showParameter).getCachePageId();
        kd.bos.dataentity.entity.DynamicObject pushed = cachePageId == null ? null : kd.bos.entity.cache.RedisModelCache.get(cachePageId);
        if (pushed == null) {
            super.createNewData();
        } else {
            ((BillModel) model).push(pushed);
        }
    }

    /** A new bill is added: its status is ADDNEW before its data is made. */
    @Override
    protected void runFormOperation(kd.bos.form.operate.FormOperate op) {
        if ("new".equalsIgnoreCase(op.getOperateKey()) || op instanceof kd.bos.form.operate.Copy) {
            setBillStatus(BillOperationStatus.ADDNEW);
        }
        super.runFormOperation(op);
    }

    /** A bill's status follows what its operations did: saved bills are edited, submitted and audited ones are viewed. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option, String entryKey) {
        OperationResult result = super.invokeOperation(operateKey, option, entryKey);
        String k = kd.bos.mvc.form.FormLayouts.kindOf(getLayoutId(), operateKey).toLowerCase();
        if (result != null && result.isSuccess()) {
            if ("save".equals(k) || "unsubmit".equals(k)) {
                setBillStatus(BillOperationStatus.EDIT);
            } else if ("submit".equals(k) || "unaudit".equals(k)) {
                setBillStatus(BillOperationStatus.SUBMIT);
            } else if ("audit".equals(k)) {
                setBillStatus(BillOperationStatus.AUDIT);
            }
        }
        return result;
    }
}
