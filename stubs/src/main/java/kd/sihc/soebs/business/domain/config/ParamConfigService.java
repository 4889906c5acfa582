// Stand-in for the other module's parameter configuration: the one "soebs_outparamconfig" row of the store
// (empty when there is none).
package kd.sihc.soebs.business.domain.config;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ParamConfigService {
    private static final ParamConfigService INSTANCE = new ParamConfigService();

    public static ParamConfigService getInstance() {
        return INSTANCE;
    }

    public DynamicObject getConfigDyn() {
        return Store.find("soebs_outparamconfig").stream().findFirst()
                .orElse(new DynamicObject(new DynamicObjectType("soebs_outparamconfig")));
    }
}
