// Stand-in for the host platform.
package kd.bos.form.field;

/** A date-and-time field. */
public class DateTimeEdit extends DateEdit {
}
