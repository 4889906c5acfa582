package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免登记查询服务
 */
public class AppRemRegQueryService {

    private static final HRBaseServiceHelper APPREM_REG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 任免登记，没有时为null
     */
    public DynamicObject getAppRemRegInfo(Long id) {
        return APPREM_REG_HELPER.loadSingle(id);
    }
}
