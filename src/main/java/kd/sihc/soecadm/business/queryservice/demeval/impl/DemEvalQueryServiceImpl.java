/*
 * Finds democratic evaluations by their own id, by an evaluation person or by an evaluation task.
 * The person lookup reads the person row first, then resolves its demevalid through
 * getDemEvalById.
 */
package kd.sihc.soecadm.business.queryservice.demeval.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;

/**
 * 民主测评查询服务
 */
public class DemEvalQueryServiceImpl implements IDemEvalQueryService {

    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper("soecadm_demeval");

    private static final HRBaseServiceHelper DEMEVAL_PER_HELPER = new HRBaseServiceHelper("soecadm_demevalper");

    /**
     * 按id查询民主测评，没有时返回null
     */
    @Override
    public DynamicObject getDemEvalById(Long id) {
        return DEMEVAL_HELPER.loadSingle(id);
    }

    @Override
    public DynamicObject getDemEvalByPerId(Long demEvalPerId) {
        DynamicObject demEvalPer = DEMEVAL_PER_HELPER.loadSingle(demEvalPerId);
        // A missing person row yields null without a second query.
        return demEvalPer == null ? null : getDemEvalById(demEvalPer.getLong("demevalid"));
    }

    @Override
    public DynamicObject getDemEvalByEvalTaskId(Long evalTaskId) {
        // Matches the evaltask field exactly, and returns null when no evaluation has that task.
        return DEMEVAL_HELPER.loadDynamicObject(new QFilter("evaltask", "=", evalTaskId));
    }
}
