// Stand-in for the host platform: base of the validators that an operation runs before it does its work; errors stop it.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    /** Called by the operation runner before validate(). */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        Object pk = dataEntity == null || dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
        errors.add(new OperateErrorInfo(getClass().getName(), pk, message));
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
