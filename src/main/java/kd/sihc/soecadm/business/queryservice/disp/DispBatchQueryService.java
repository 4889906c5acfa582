package kd.sihc.soecadm.business.queryservice.disp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 派遣批次查询服务
 */
public class DispBatchQueryService {

    private static final HRBaseServiceHelper DISP_BATCH_HELPER = new HRBaseServiceHelper("soecadm_dispbatch");

    /**
     * 按id查询派遣批次，没有时返回null
     */
    public DynamicObject queryDispBatchById(Long id) {
        return DISP_BATCH_HELPER.loadSingle(id);
    }
}
