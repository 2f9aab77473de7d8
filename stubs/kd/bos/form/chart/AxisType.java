// Stand-in for the host platform.
package kd.bos.form.chart;

public class AxisType {
}
