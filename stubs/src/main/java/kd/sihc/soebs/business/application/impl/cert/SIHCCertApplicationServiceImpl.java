// Stand-in for the other module's licence service: this machine holds no licence, so every check refuses.
package kd.sihc.soebs.business.application.impl.cert;

import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;

public class SIHCCertApplicationServiceImpl {
    public CertResDTO<String> verifyCertCount(String appId, String entityNumber) {
        return new CertResDTO<>(false, "无可用许可");
    }
}
