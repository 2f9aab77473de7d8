package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes a throwable with its stack trace as text, for logs and messages.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    public static String toString(Throwable throwable) {
        // Null gives empty text rather than "null", so callers can append the result as it is.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // This prints the cause chain as well.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
