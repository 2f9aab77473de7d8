package kd.fi.er.business.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exceptions as text.
 */
public class ErExceptionServiceHelper {

    /** the stack trace of an exception, causes included */
    public static String getStackTrace(Throwable throwable) {
        // A null throwable gives empty text instead of an exception.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
