// Stand-in for the platform's text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String substringAfter(String text, String separator) {
        int at = text.indexOf(separator);
        return at < 0 ? "" : text.substring(at + separator.length());
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
