// Stand-in for the host platform: the tip of a control (shown on hover or click).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private String triggerType;
    private LocaleString content;
    private boolean showIcon = true;
    private String type;
    private boolean isConfirm;

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isConfirm() {
        return isConfirm;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public Map<String, Object> createTips() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("triggerType", triggerType);
        map.put("content", content == null ? null : content.getLocaleValue());
        map.put("showIcon", showIcon);
        map.put("type", type);
        map.put("isConfirm", isConfirm);
        return map;
    }
}
