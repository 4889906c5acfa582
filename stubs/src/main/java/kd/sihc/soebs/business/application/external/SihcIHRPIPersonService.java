// Stand-in for the other module's internal person lookup: whether an id card belongs to an internal person
// ("hrpi_person" rows of the store).
package kd.sihc.soebs.business.application.external;

import host.Store;
import kd.bos.orm.query.QFilter;

public class SihcIHRPIPersonService {
    public static boolean checkPersonInfo(String idCard, String name, String telephone) {
        return !Store.find("hrpi_person", new QFilter("idcard", "=", idCard)).isEmpty();
    }
}
