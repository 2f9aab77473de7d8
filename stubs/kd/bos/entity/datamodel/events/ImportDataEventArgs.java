// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

/** A row was imported: the values it came with. */
public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
