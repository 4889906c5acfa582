/*
 * Implements the evaluation lookup by loading a single soecadm_demeval row by primary key, through
 * one helper shared by all calls.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalDomainService;

/**
 * 民主测评领域服务
 */
public class DemEvalDomainServiceImpl implements IDemEvalDomainService {

    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper("soecadm_demeval");

    @Override
    public DynamicObject selectDemEvalById(Long id) {
        return DEMEVAL_HELPER.loadSingle(id);
    }
}
