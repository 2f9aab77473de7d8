// Stand-in for the host platform.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A bar chart: its series and axes, drawn when refreshed. */
public class HistogramChart extends Control {
    private final List<BarSeries> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    public void setDraggable(boolean draggable) {
        putProperty("draggable", draggable);
    }

    public void setShowTooltip(boolean show) {
        putProperty("showTooltip", show);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        putProperty("titleAlign", x + "," + y);
    }

    public void setMargin(Position position, String margin) {
        putProperty("margin." + position, margin);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    /** Draws the chart: what it shows is kept with the control's properties. */
    public void refresh() {
        putProperty("x", new ArrayList<>(xAxes));
        putProperty("y", new ArrayList<>(yAxes));
        putProperty("series", new ArrayList<>(series));
    }
}
