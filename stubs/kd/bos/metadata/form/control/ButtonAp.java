// Stand-in for the host platform: the design-time description of a button.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {

    private Tips ctlTips;
    private String radius;
    private int buttonStyle;
    private String imageKey;
    private String imgHeight;
    private String imgWidth;
    private String textAlign;
    private boolean autoTextWrap = true;
    private String foreColor;

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public boolean isAutoTextWrap() {
        return autoTextWrap;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    protected String getType() {
        return "button";
    }

    @Override
    public Button buildRuntimeControl() {
        Button button = new Button();
        button.setKey(getKey());
        return button;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (ctlTips != null) {
            map.put("ctlTips", ctlTips.createTips());
        }
        map.put("radius", radius);
        map.put("bs", buttonStyle);
        map.put("imageKey", imageKey);
        map.put("imgh", imgHeight);
        map.put("imgw", imgWidth);
        map.put("ta", textAlign);
        map.put("atw", autoTextWrap);
        map.put("fc", foreColor);
        return map;
    }
}
