// Stand-in for the host platform: the design-time description of a control; it builds the runtime control or its client description.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private boolean hidden;
    private Style style;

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

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The client type of the control (button, entrygrid, ...). */
    protected abstract String getType();

    /** A new runtime control of this description (key set; the view sets itself when it indexes it). */
    public abstract T buildRuntimeControl();

    /** The client description of the control: id, key, type, name, size, style and what the kind adds. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        map.put("key", key);
        map.put("type", getType());
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        if (width != null) {
            map.put("w", width.getLocaleValue());
        }
        if (height != null) {
            map.put("h", height.getLocaleValue());
        }
        if (hidden) {
            map.put("vi", false);
        }
        if (style != null) {
            map.put("s", style.createStyle());
        }
        return map;
    }

    @Override
    public String toString() {
        return getType() + ":" + key;
    }
}
