package kd.sihc.soecadm.business.application.external;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员外部服务
 */
public class PersonExternalService {

    private static final HRBaseServiceHelper CADRE_FILE_HELPER = new HRBaseServiceHelper("soecs_cadrefile");

    private PersonExternalService() {
    }

    /**
     * 人员是否为干部（有干部档案）
     */
    public static boolean isCadre(long employeeId) {
        return CADRE_FILE_HELPER.loadDynamicObject(new QFilter("employee", "=", employeeId)) != null;
    }
}
