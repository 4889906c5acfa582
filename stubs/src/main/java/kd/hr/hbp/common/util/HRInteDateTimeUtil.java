// Stand-in for the HR platform's date formatting by an entity field's settings: date and time.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {
    public static String formatDate(String entityNumber, String field, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
