// Stand-in for the host platform.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/** The label of a chart series. */
public class Label {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setShow(boolean show) {
        props.put("show", show);
    }

    public void setPosition(Position position) {
        props.put("position", position);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setFormatter(String formatter) {
        props.put("formatter", formatter);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
