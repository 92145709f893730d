// Stand-in for the host platform: null-safe string tests and splitting.
package kd.bos.dataentity.utils;

public final class StringUtils {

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

    /** Tests the text of any object (e.g. a LocaleString's current-language text). */
    public static boolean isNotBlank(Object o) {
        return o != null && isNotBlank(o.toString());
    }

    /** Splits at each whole separator, dropping empty parts; null for null input. */
    public static String[] split(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(s, separator);
    }
}
