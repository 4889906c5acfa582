/*
 * Gives today's date in the JVM default zone and formats a date with a pattern; a null date
 * throws.
 */
package kd.sihc.soecadm.common.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 今天
     */
    public static LocalDate getLocalDate() {
        return LocalDate.now();
    }

    /**
     * 按格式输出日期
     */
    public static String getLocalDateStr(LocalDate date, String pattern) {
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }
}
