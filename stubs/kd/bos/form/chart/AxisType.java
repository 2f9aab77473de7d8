// Stand-in for the host platform.
package kd.bos.form.chart;

/** Kind of a chart axis. */
public enum AxisType {
    category, value, time, log
}
