package kd.sihc.soecadm.business.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息（任职经历、任免关系）外部服务
 */
public class AppRemHRPIService {

    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper APPREM_REL_HELPER = new HRBaseServiceHelper("soecadm_appremrel");

    private AppRemHRPIService() {
    }

    /**
     * 任职经历的任免关系，没有时为null
     */
    public static DynamicObject getAppointRemoveRelDyn(Long empPosOrgRelId) {
        return APPREM_REL_HELPER.loadDynamicObject(new QFilter("empposrel", "=", empPosOrgRelId));
    }

    /**
     * 任职经历，没有时为null
     */
    public static DynamicObject getEmpposorgrelDynWithId(Long empposrelId) {
        return EMP_POS_ORG_REL_HELPER.loadSingle(empposrelId);
    }
}
