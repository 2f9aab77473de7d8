/*
 * Wires repayment bills pushed from source bills into a write-back service chosen by source bill
 * type. The service is picked by RepaymentWbServiceFactory from the source entity name and the
 * current operation type. The plugin adds fixed fields to the target field list, asks the service
 * which source fields to load, and hands amount write-back and excess checks to that service. When
 * no service matches a source type, each hook logs a warning and returns without changing
 * anything. The commit and excess-check hooks take the entity name from the active source row's
 * header, or from the row itself when it has no parent. Those two hooks also skip rows whose
 * target row or target header is missing.
 */
package kd.fi.er.formplugin.botp.wb.repayment;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.botp.wb.repayment.factory.RepaymentWbServiceFactory;
import kd.fi.er.formplugin.botp.wb.repayment.service.AbstractRepaymentWbService;

/**
 * 还款单下推的反写插件
 */
public class RepaymentWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog(RepaymentWriteBackPlugin.class);

    /**
     * 还款单的下推单据中预置字段
     */
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        // Keys added to this list are loaded with the target bill, so the later hooks can read the
        // request entry id, the company and these amounts from target rows.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("reqaccountentryid");
        fieldKeys.add("loanclearoriamount");
        fieldKeys.add("triporiaccappamount");
        fieldKeys.add("company");

    }

    /**
     * 按原单类型加载反写服务需要的原单字段
     */
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // The source main type's name is what the factory matches on; the commit and check hooks
        // derive the same kind of name from the active row.
        String entityName = e.getSrcMainType().getName();
        AbstractRepaymentWbService writeBackService = getWriteBackService(entityName);
        // With no matching service, the source field list keeps only the default fields.
        if (writeBackService == null) {
            logger.warn("还款单找不到对应的反写服务：原单类型:" + entityName);
            return;
        }

        List<String> fieldKeys = e.getFieldKeys();
        writeBackService.addKeys(fieldKeys);
    }

    /**
     * 提交金额事件
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        DynamicObject sourceBill = e.getSrcActiveRow();
        // An active source row that is an entry row has the bill header as parent, so the header's
        // entity name selects the service; a row without a parent is treated as the header itself.
        DynamicObject parentObject = (DynamicObject) sourceBill.getParent();
        String entityName = null;
        if (parentObject != null) {
            entityName = parentObject.getDataEntityType().getName();
        }
        else {
            entityName = sourceBill.getDataEntityType().getName();
        }
        AbstractRepaymentWbService writeBackService = getWriteBackService(entityName);
        if (writeBackService == null) {
            logger.warn("找不到对应的反写服务：原单类型:" + entityName);
            return;
        }

        DynamicObject targetBill = e.getTargetActiveRow();
        // Write-back needs both the target row and its header; if either is missing, the source
        // amounts are not touched.
        if (targetBill == null) {
            return;
        }
        // 获取表头
        DynamicObject tarParentObject = (DynamicObject) targetBill.getParent();
        if (tarParentObject == null) {
            return;
        }

        writeBackService.writeBack(sourceBill, targetBill);
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        DynamicObject currObject = e.getSrcActiveRow();
        // The entity name is resolved the same way as in afterCommitAmount, so both hooks reach
        // the same service for a given source row.
        DynamicObject parentObject = (DynamicObject) currObject.getParent();
        String entityName = null;
        if (parentObject != null) {
            entityName = parentObject.getDataEntityType().getName();
        }
        else {
            entityName = currObject.getDataEntityType().getName();
        }
        AbstractRepaymentWbService writeBackService = getWriteBackService(entityName);
        if (writeBackService == null) {
            logger.warn("找不到对应的反写服务：原单类型:" + entityName);
            return;
        }

        DynamicObject tarObject = e.getTargetActiveRow();
        if (tarObject == null) {
            return;
        }
        // 获取表头
        DynamicObject tarParentObject = (DynamicObject) tarObject.getParent();
        // The header must exist because services such as the trip-request one read the company
        // from the target row's parent.
        if (tarParentObject == null) {
            return;
        }
        // The service reports an over-repayment by setting the excess flag and a message on e.
        writeBackService.validator(currObject, tarObject, e);

    }

    private AbstractRepaymentWbService getWriteBackService(String entityName) {
        // The current operation type goes to the factory along with the entity name, so the same
        // source type can map to different services per operation.
        return RepaymentWbServiceFactory.getInstance(entityName, this.getOpType());
    }
}
