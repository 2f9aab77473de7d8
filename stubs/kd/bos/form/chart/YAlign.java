// Stand-in for the host platform.
package kd.bos.form.chart;

/** Vertical alignment in a chart. */
public enum YAlign {
    top, middle, bottom
}
