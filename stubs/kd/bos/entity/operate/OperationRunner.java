// Stand-in for the host platform: runs an operation with the operation plug-ins and validators that the registry names on it.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Registry;

/**
 * An operation on an entity's bills, in the host's order: the plug-ins and validators registered on
 * "operation ENTITY OPKEY" are created; onPreparePropertys, onAddValidators; the validators run and any
 * error stops the operation (the errors are in the result); beforeExecuteOperationTransaction (a plug-in
 * may cancel); beginOperationTransaction; the operation's own work; endOperationTransaction;
 * afterExecuteOperationTransaction. An exception from a plug-in or from the work stops the operation
 * with its message as the error.
 */
public final class OperationRunner {

    private OperationRunner() {
    }

    /**
     * @param entityName   the entity number of the bills
     * @param operateKey   the operation key (save, submit, audit, delete, ... or a plug-in's own key)
     * @param dataEntities the bills
     * @param option       the operation's option (may be null)
     * @param work         the operation's own work on the bills (store, status change); may be null
     * @return the result: success and the handled primary keys, or the errors that stopped it
     */
    public static OperationResult execute(String entityName, String operateKey, DynamicObject[] dataEntities,
            OperateOption option, Consumer<DynamicObject[]> work) {
        OperationResult result = new OperationResult();
        DynamicObject[] bills = dataEntities == null ? new DynamicObject[0] : dataEntities;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : Registry.plugins(Registry.OPERATION, entityName, operateKey)) {
            Object instance;
            try {
                instance = Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + className, e);
            }
            if (instance instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.setContext(type, operateKey, option);
                plugins.add(plugin);
            } else if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                throw new IllegalStateException(className + " is neither an operation plug-in nor a validator");
            }
        }

        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<String>());
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(add);
            }

            ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                extended[i] = new ExtendedDataEntity(bills[i], i, 0);
            }
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                for (DynamicObject bill : bills) {
                    // rows set on the data itself (a child page's copy): the header totals the shape declares follow them
                    AbstractFormDataModel.keepSums(bill, null);
                    checkMustInput(bill, null, 0, result);
                }
            }
            for (AbstractValidator validator : validators) {
                validator.setContext(entityName, operateKey, option, extended);
                validator.validate();
                for (OperateErrorInfo error : validator.getErrors()) {
                    result.addErrorInfo(error);
                }
            }
            if (!result.getAllErrorInfo().isEmpty()) {
                return result;
            }

            BeforeOperationArgs before = new BeforeOperationArgs(operateKey, bills);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.addErrorInfo(new OperateErrorInfo(plugin.getClass().getName(), null,
                            before.getCancelMessage() == null ? "The operation was cancelled." : before.getCancelMessage()));
                    return result;
                }
            }

            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, bills);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            if (work != null) {
                work.accept(bills);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, bills);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
            for (DynamicObject bill : bills) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(operateKey, bills);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.getSuccessPkIds().clear();
            result.addErrorInfo(new OperateErrorInfo(e.getClass().getName(), null,
                    e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return result;
    }

    /** The host's must-input check: a field its shape marks must-input left empty, on the bill or a row of an entry, is an error. */
    private static void checkMustInput(DynamicObject obj, String entryName, int row, OperationResult result) {
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) p;
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
                for (int i = 0; i < rows.size(); i++) {
                    checkMustInput(rows.get(i), caption(entry), i + 1, result);
                }
                continue;
            }
            boolean must = p instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) p).isMustInput()
                    || p instanceof kd.bos.entity.property.BasedataProp && ((kd.bos.entity.property.BasedataProp) p).isMustInput();
            Object value = must ? obj.get(((IDataEntityProperty) p).getName()) : null;
            if (must && (value == null || value.toString().trim().isEmpty())) {
                String field = caption((IDataEntityProperty) p);
                result.addErrorInfo(new OperateErrorInfo("MustInput", null, entryName == null ? "请填写“" + field + "”。"
                        : "请填写“" + entryName + "”第" + row + "行“" + field + "”字段。"));
            }
        }
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null || p.getDisplayName().toString().isEmpty() ? p.getName() : p.getDisplayName().toString();
    }
}
