// Stand-in for the platform's object helpers.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }
}
