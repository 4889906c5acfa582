package kd.sihc.soecadm.business.queryservice.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 民主测评人员查询服务
 */
public class DemEvalPerQueryServiceImpl {

    private static final HRBaseServiceHelper DEMEVAL_PER_HELPER = new HRBaseServiceHelper("soecadm_demevalper");

    /**
     * 任免登记对应的测评人员，没有时返回null
     */
    public DynamicObject getDemEvalPerByAppRemRegId(Long appRemRegId) {
        return DEMEVAL_PER_HELPER.loadDynamicObject(new QFilter("appremregid", "=", appRemRegId));
    }
}
