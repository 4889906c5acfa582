// Stand-in for the other module's application configuration: "isclosecadrefile" of the one
// "soebs_outparamconfig" row in the store.
package kd.sihc.soebs.business.domain.config;

import host.Store;

public class AppConfigService {
    private static final AppConfigService INSTANCE = new AppConfigService();

    public static AppConfigService getInstance() {
        return INSTANCE;
    }

    public boolean getIsCloseCadrefile() {
        return Store.find("soebs_outparamconfig").stream().findFirst().map(r -> r.getBoolean("isclosecadrefile")).orElse(false);
    }
}
