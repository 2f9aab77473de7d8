// Stand-in for the host platform.
package kd.bos.form.field;

/** A field of two dates, start and end. */
public class DateRangeEdit extends DateEdit {
}
