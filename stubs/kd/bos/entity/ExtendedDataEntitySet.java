// Stand-in for the host platform: the data entities of a batch, grouped by entity key (bill or entry name).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = extDataEntityMap.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
