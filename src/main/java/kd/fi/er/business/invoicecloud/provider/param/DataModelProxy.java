/*
 * Wraps a form's data model and passes on only read calls: property lookup, header and entry-row
 * values, entry row count and current row. A validator can read bill data this way without being
 * handed the model itself.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 发票校验器读取单据数据的只读代理
 */
public class DataModelProxy {

    private final IDataModel model;

    public DataModelProxy(IDataModel model) {
        this.model = model;
    }

    public IDataEntityProperty getProperty(String name) {
        return model.getProperty(name);
    }

    public Object getValue(String name) {
        return model.getValue(name);
    }

    /**
     * Reads the field at one row of its entry; rowIndex goes to the model unchanged.
     */
    public Object getValue(String name, int rowIndex) {
        return model.getValue(name, rowIndex);
    }

    public int getEntryRowCount(String entryName) {
        return model.getEntryRowCount(entryName);
    }

    public int getEntryCurrentRowIndex(String entryName) {
        return model.getEntryCurrentRowIndex(entryName);
    }
}
