/*
 * Loads one person under democratic evaluation by primary key from soecadm_demevalper, through a
 * single helper shared by all calls.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalPerDomainService;

/**
 * 民主测评人员领域服务
 */
public class DemEvalPerDomainServiceImpl implements IDemEvalPerDomainService {

    private static final HRBaseServiceHelper DEMEVAL_PER_HELPER = new HRBaseServiceHelper("soecadm_demevalper");

    @Override
    public DynamicObject selectDemEvalPerById(Long id) {
        return DEMEVAL_PER_HELPER.loadSingle(id);
    }
}
