// Stand-in for the host platform.
package kd.bos.form.chart;

/** Horizontal alignment in a chart. */
public enum XAlign {
    left, center, right
}
