// Stand-in for the host platform: the style of a control (margin, padding).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;
    private Margin padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Margin getPadding() {
        return padding;
    }

    public void setPadding(Margin padding) {
        this.padding = padding;
    }

    public Map<String, Object> createStyle() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.createMargin());
        }
        if (padding != null) {
            map.put("p", padding.createMargin());
        }
        return map;
    }
}
