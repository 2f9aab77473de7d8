// Stand-in for the host platform.
package kd.bos.form.chart;

/** A side of a chart or its label. */
public enum Position {
    left, right, top, bottom, inside, insideTop, insideBottom
}
