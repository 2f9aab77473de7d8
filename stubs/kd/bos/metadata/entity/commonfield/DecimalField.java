// Stand-in for the host platform: the design-time description of a decimal field (with its scale).
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {

    private int scale = 10;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String getType() {
        return "decimal";
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("sc", scale);
        return map;
    }
}
