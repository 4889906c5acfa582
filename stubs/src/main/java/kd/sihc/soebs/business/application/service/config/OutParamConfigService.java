// Stand-in for the other module's parameter configuration: the values are the fields of the one
// "soebs_outparamconfig" row in the store (e.g. outmsgexam, outmsgoa, isoutmsgtmpl).
package kd.sihc.soebs.business.application.service.config;

import host.Store;

public class OutParamConfigService {
    public Object getConfigParamVal(String key) {
        return Store.find("soebs_outparamconfig").stream().findFirst().map(r -> r.get(key)).orElse(null);
    }

    public Object getConfigParamValByType(String key) {
        return getConfigParamVal(key);
    }
}
