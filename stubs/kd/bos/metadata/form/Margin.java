// Stand-in for the host platform: the four sides of a margin or padding (CSS lengths).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private String top;
    private String right;
    private String bottom;
    private String left;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public Map<String, Object> createMargin() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (top != null) {
            map.put("t", top);
        }
        if (right != null) {
            map.put("r", right);
        }
        if (bottom != null) {
            map.put("b", bottom);
        }
        if (left != null) {
            map.put("l", left);
        }
        return map;
    }
}
