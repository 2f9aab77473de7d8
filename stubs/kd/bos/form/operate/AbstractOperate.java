// Stand-in for the host platform.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An operation of a form: its key, name, type, options, parameters and the list rows it runs on. */
public class AbstractOperate {
    private String operateKey;
    private String operateName;
    private String type;
    private String entityId;
    private OperateOption option;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private final Map<String, Object> parameter = new LinkedHashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation's name as shown to a user; its key where no name is given. */
    public LocaleString getOperateName() {
        return new LocaleString(operateName != null ? operateName : operateKey);
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getType() {
        return type != null ? type : operateKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation's parameters (for an entry operation: the entry's key as entryId). */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + operateKey + ")";
    }
}
