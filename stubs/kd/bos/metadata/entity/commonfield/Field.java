// Stand-in for the host platform: the design-time description of a field of an entity.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Field {

    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The client type of the field's editor. */
    public abstract String getType();

    public Map<String, Object> createEditor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        map.put("key", key);
        map.put("type", getType());
        map.put("mi", mustInput);
        return map;
    }
}
