// Stand-in for the other module's earlier approval forms of outside persons: rows of "soebs_appediform" (username,
// telephone, idcard, gender, nation, birthdate as yyyyMM, fulltimedu).
package kd.sihc.soebs.business.queryservice;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class OuterAppEdiFormQueryService {
    public DynamicObject queryOneByTelName(String telephone, String name) {
        return Store.find("soebs_appediform", new QFilter("telephone", "=", telephone), new QFilter("username", "=", name))
                .stream().findFirst().orElse(null);
    }

    public DynamicObject queryOneByIdCard(String idCard) {
        return Store.find("soebs_appediform", new QFilter("idcard", "=", idCard)).stream().findFirst().orElse(null);
    }
}
