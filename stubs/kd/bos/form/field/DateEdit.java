// Stand-in for the host platform.
package kd.bos.form.field;

import java.util.Date;

/** A date field with its allowed range. */
public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        putProperty("minDate", date);
    }

    public void setMaxDate(Date date) {
        putProperty("maxDate", date);
    }
}
