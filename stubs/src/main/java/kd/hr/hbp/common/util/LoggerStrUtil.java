// Stand-in for the HR platform's log text helper.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class LoggerStrUtil {
    public static String qFilterToString(QFilter filter) {
        return String.valueOf(filter);
    }
}
