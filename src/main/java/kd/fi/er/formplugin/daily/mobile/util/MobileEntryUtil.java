/*
 * Copies rows from a source collection or a single source row into a named entry of a form model.
 * Each copy creates a new entry row and, for every property of the target row type that the source
 * type also has, sets the source value through the model. seq and the two approved-amount fields
 * are never copied, and id is written straight onto the new row object instead of through
 * setValue. getTargetProperties supplies the target property list for all three copy methods.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class MobileEntryUtil {


    public static void addCollectionToModel(IDataModel model, String entryName,DynamicObjectCollection collection, Boolean cover) {
        if (collection == null) {
            return;
        }
        // cover=true clears the entry first, so the copied rows replace the existing ones instead
        // of being appended after them.
        if(cover){
            model.deleteEntryData(entryName);
        }

        // Only names present in both the source row type and the target row type are copied;
        // target fields missing from the source keep the defaults of the new row.
        DataEntityPropertyCollection srcProperties = collection.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection properties = getTargetProperties(model,entryName);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            int newEntryRow = model.createNewEntryRow(entryName);
            for (IDataEntityProperty property : properties) {
                // seq is skipped so the new row keeps the sequence number the model gives it.
                if ("seq".equals(property.getName())) {// 不需要拷贝序号
                    continue;
                }
                if ("expeapproveamount".equalsIgnoreCase(property.getName())
                        || "expeapprovecurramount".equalsIgnoreCase(property.getName())) { // 核定金额字段不拷贝
                    continue;
                }
                if (srcProperties.containsKey(property.getName())) {
                    Object object = entry.get(property.getName());
                    model.setValue(property.getName(), ErCommonUtils.getObjectValue(object), newEntryRow);
                }
            }
        }
    }

    /**
     * Unlike the overload above, this one always clears the entry first and also carries over each
     * row's id.
     */
    public static void addCollectionToModel(IDataModel model, String entryName,DynamicObjectCollection collection) {
        if (collection == null) {
            return;
        }
        model.deleteEntryData(entryName);
        DataEntityPropertyCollection srcProperties = collection.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection properties = getTargetProperties(model,entryName);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            int newEntryRow = model.createNewEntryRow(entryName);
            for (IDataEntityProperty property : properties) {
                if ("seq".equals(property.getName())) {// 不需要拷贝序号
                    continue;
                }
                if ("expeapproveamount".equalsIgnoreCase(property.getName())
                    || "expeapprovecurramount".equalsIgnoreCase(property.getName())) { // 核定金额字段不拷贝
                    continue;
                }
                if (srcProperties.containsKey(property.getName())) {
                    Object object = entry.get(property.getName());
                    if("id".equals(property.getName())){
                        // The id is set on the row entity directly, not through setValue, and the
                        // loop moves to the next property.
                        model.getEntryRowEntity(entryName,newEntryRow).set("id", object);
                        continue;
                    }
                    model.setValue(property.getName(), ErCommonUtils.getObjectValue(object), newEntryRow);
                }
            }
        }
    }

    /**
     * copy分录到指定模型，返回新增的行索引
     * @param model
     * @param entry
     * @param cover
     * @return
     */
    public static int addEntryToModel(IDataModel model, String entryName, DynamicObject entry, Boolean cover) {
        // A null entry returns -1 and leaves the model unchanged, so callers must check for -1
        // before using the result as a row index.
        if (entry == null) {
            return -1;
        }
        if(cover){
            model.deleteEntryData(entryName);
        }

        DataEntityPropertyCollection srcProperties = entry.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection properties = getTargetProperties(model,entryName);
        int newEntryRow = model.createNewEntryRow(entryName);
        for (IDataEntityProperty property : properties) {
            if ("seq".equals(property.getName())) {// 不需要拷贝序号
                continue;
            }
            // The id is placed on the new row object in the data entity. The property then also
            // goes through the shared copy step below when both sides have it.
            if(StringUtils.equals(property.getName(),"id")){
                Object object = entry.get(property.getName());
                DynamicObjectCollection newEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(entryName);
                newEntryEntity.get(newEntryRow).set("id", object);

            }
            // Besides the source type check, the field must be known to the model, so source
            // fields with no model property are skipped.
            if (srcProperties.containsKey(property.getName()) && model.getProperty(property.getName()) != null) {
                Object object = entry.get(property.getName());
                // 多选字段处理
                if (object instanceof MulBasedataDynamicObjectCollection) {
                    DynamicObjectCollection tmp = (DynamicObjectCollection)object;
                    // 过滤
                    if (CollectionUtils.isNotEmpty(tmp)) {
                        DynamicObjectCollection removeList = new DynamicObjectCollection();
                        for (DynamicObject dynamicObject : tmp) {
                            //对于基础资料为空值单据进行处理
                            Object fbasedataid = dynamicObject.get("fbasedataid");
                            if(fbasedataid == null) {
                                removeList.add(dynamicObject);
                            }
                        }
                        tmp.removeAll(removeList);
                    }
                    model.setValue(property.getName(), tmp, newEntryRow);
                    continue;
                }

                model.setValue(property.getName(), ErCommonUtils.getObjectValue(object), newEntryRow);
            }
        }
        return newEntryRow;
    }

    /**
     * Reads the property list of the entry's row type from the model's data entity, which is the
     * target field list for all three copy methods.
     */
    private static DataEntityPropertyCollection getTargetProperties(IDataModel model,String entryName){
        return  model.getDataEntity().getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties();
    }

}
