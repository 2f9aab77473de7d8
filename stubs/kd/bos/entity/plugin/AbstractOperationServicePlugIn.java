// Stand-in for the host platform: base of the operation plug-ins; the operation runner calls its events around the operation's work.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.PreparePropertysEventArgs;

public class AbstractOperationServicePlugIn {

    private MainEntityType billEntityType;
    private String operationKey;
    private OperateOption option;

    /** Called by the operation runner before the first event. */
    public void setContext(MainEntityType billEntityType, String operationKey, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operationKey = operationKey;
        this.option = option;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
