// Stand-in for the host platform: the design-time description of a mobile block-menu item (an image with a caption).
package kd.bos.metadata.form.mcontrol;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class MBlockMenuItemAp extends ControlAp<Button> {

    private String imageKey;

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    @Override
    protected String getType() {
        return "blockmenuitem";
    }

    @Override
    public Button buildRuntimeControl() {
        Button item = new Button();
        item.setKey(getKey());
        return item;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("imageKey", imageKey);
        return map;
    }
}
