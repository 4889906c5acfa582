/*
 * Loads the appointment reminder records saved on a bill for one employee.
 */
package kd.sdk.sihc.soecadm.business.service.orgProcess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织流程（任职提醒）数据
 */
public class OrgProcessDomainService {

    private static final HRBaseServiceHelper ORG_PROCESS_DATA_HELPER = new HRBaseServiceHelper("soecadm_orgprocessdata");

    /**
     * 单据上保存的人员任职提醒数据
     */
    public DynamicObject[] getOrgProcessData(String entityNumber, Long billId, long employeeId) {
        // The three conditions are combined, so rows of other bills or other employees under the
        // same entity number are excluded.
        return ORG_PROCESS_DATA_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("billid", "=", billId), new QFilter("employee", "=", employeeId)});
    }
}
