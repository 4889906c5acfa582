// Stand-in for the other module's lookup of main positions: the valid primary "hrpi_empposorgrel" rows of the
// persons, each with "person_id"; a main position reads as its org's name and its position's name.
package kd.sihc.soebs.business.application.external;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SihcEmpPosOrgRelService {
    private static final SihcEmpPosOrgRelService INSTANCE = new SihcEmpPosOrgRelService();

    public static SihcEmpPosOrgRelService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryMainPosByPersons(List<Long> personIds) {
        List<DynamicObject> rows = Store.find("hrpi_empposorgrel", new QFilter("person", "in", personIds),
                new QFilter("isprimary", "=", "1"), new QFilter("businessstatus", "=", "1"));
        rows.forEach(row -> row.set("person_id", row.getLong("person.id")));
        return rows.toArray(new DynamicObject[0]);
    }

    public String getMainPosPosition(DynamicObject mainPos) {
        return mainPos.getString("adminorg.name") + mainPos.getString("position.name");
    }
}
