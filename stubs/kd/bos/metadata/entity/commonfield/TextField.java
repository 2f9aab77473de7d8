// Stand-in for the host platform: the design-time description of a text field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class TextField extends Field {

    private int maxLength;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        if (maxLength > 0) {
            map.put("ml", maxLength);
        }
        return map;
    }
}
