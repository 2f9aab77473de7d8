package kd.fi.er.business.task.datacheck.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;

/**
 * Records for the data check how many rows each entry of a bill held when an operation ran, so
 * that rows lost later can be found.
 */
public class ErDataCheckUtil {

    public static void recordEntryCount(String operateKey, IDataModel model, Log logger) {
        DynamicObject bill = model.getDataEntity(true);
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Only top-level properties are read, so rows of entries inside entries are not counted.
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            Object value = bill.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                counts.put(property.getName(), ((DynamicObjectCollection) value).size());
            }
        }
        logger.info(String.format("entry rows of %s %s before %s: %s", bill.getDataEntityType().getName(), bill.getPkValue(),
            operateKey, counts));
    }
}
