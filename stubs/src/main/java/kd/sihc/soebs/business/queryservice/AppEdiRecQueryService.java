// Stand-in for the other module's lookups of approval form values: a gender, nation or education given by
// name is the base data row of that name ("hbss_sex", "hbss_nationality", "hbss_diploma").
package kd.sihc.soebs.business.queryservice;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppEdiRecQueryService {
    public DynamicObject queryGenderByName(String name) {
        return byName("hbss_sex", name);
    }

    public DynamicObject queryNationByName(String name) {
        return byName("hbss_nationality", name);
    }

    public DynamicObject queryHighEduByName(String name) {
        return byName("hbss_diploma", name);
    }

    private static DynamicObject byName(String entity, String name) {
        return Store.find(entity, new QFilter("name", "=", name)).stream().findFirst().orElse(null);
    }
}
