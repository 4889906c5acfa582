package kd.sihc.soecadm.business.queryservice.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 民主测评查询服务
 */
public class DemEvalQueryServiceImpl {

    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper("soecadm_demeval");

    /**
     * 按id查询民主测评，没有时返回null
     */
    public DynamicObject getDemEvalById(Long id) {
        return DEMEVAL_HELPER.loadSingle(id);
    }
}
