/*
 * Lists the trial-appointment records that belong to one dispatch batch. It matches the
 * dispbatchid field and loads full records through a shared helper.
 */
package kd.sihc.soecadm.business.queryservice.disp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 试任职情况查询服务
 */
public class DispSuSpendQueryService {

    private static final HRBaseServiceHelper DISP_SUSPEND_HELPER = new HRBaseServiceHelper("soecadm_dispsuspend");

    /**
     * 查询派遣批次的试任职情况
     */
    public DynamicObject[] queryDispSuSpend(Long dispBatchId) {
        return DISP_SUSPEND_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("dispbatchid", "=", dispBatchId)});
    }
}
