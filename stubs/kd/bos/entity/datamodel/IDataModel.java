// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data of a form: its object, with header fields, entries and sub-entries. */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    Object getValue(String key, int rowIndex, int parentRowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int rowIndex);

    void setItemValueByID(String key, Object pkValue);

    void setItemValueByID(String key, Object pkValue, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int insertEntryRow(String entryKey, int rowIndex);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    int[] appendEntryRow(String entryKey, int afterRowIndex, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    boolean isInitializing();

    void updateCache();

    /** The form's data as the host creates it for a new bill. */
    DynamicObject createNewData();

    /** Loads the object with this key from the store. */
    void load(Object pkValue);
}
