// Stand-in for the host platform.
package kd.bos.form;

/** The button a user pressed in a message box. */
public enum MessageBoxResult {
    None, OK, Cancel, Yes, No, Abort, Retry, Ignore;

    /** The result named by a user's answer (yes, no, ok, cancel ...), ignoring case. */
    public static MessageBoxResult of(String answer) {
        for (MessageBoxResult r : values()) {
            if (r.name().equalsIgnoreCase(answer)) {
                return r;
            }
        }
        throw new IllegalArgumentException("no message box result " + answer);
    }
}
