// Stand-in for the host platform.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

/** What an import runs with: the entity imported into, and the options chosen for it. */
public class ImportContext {
    private final String entityId;
    private final Map<String, Object> option = new LinkedHashMap<>();

    public ImportContext(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
