// Stand-in for the host platform.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A series of bars: its values and style. */
public class BarSeries {
    private final String name;
    private final List<Object> data = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addData(Object value) {
        data.add(value);
    }

    public List<Object> getData() {
        return data;
    }

    public void setBarWidth(String width) {
        props.put("barWidth", width);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setLabel(Label label) {
        props.put("label", label);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    @Override
    public String toString() {
        return name + data;
    }
}
