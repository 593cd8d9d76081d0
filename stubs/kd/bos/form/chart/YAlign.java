// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.chart;

/** Vertical alignment of a chart's title or legend. */
public enum YAlign {
    top, center
}
