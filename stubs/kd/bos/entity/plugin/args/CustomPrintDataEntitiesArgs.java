// Stand-in for the host platform: the print service has read the bills to print; a plug-in may change them.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;
    private final List<Object> pkIds;
    private final List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, List<Object> pkIds, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.pkIds = pkIds;
        this.dataEntities = dataEntities;
    }

    /** The entity number of the data source being printed. */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
