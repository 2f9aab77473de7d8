// Stand-in for the host platform: string helpers.
package kd.bos.util;

/**
 * Null-safe string emptiness, blankness and equality checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Empty, or the text "null". */
    public static boolean isNull(String s) {
        return isBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
