// Stand-in for the host platform: the source rows have been read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {

    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
