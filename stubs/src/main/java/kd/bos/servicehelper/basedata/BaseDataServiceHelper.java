// Stand-in for the platform's base data control: the rows of a base data that an org may use are those
// assigned to it ("useorg").
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("useorg.id", "=", orgId);
    }
}
