/*
 * Loads one investigation solution by its primary key through a single static helper bound to
 * soecadm_invsolution, and returns the full record.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 调查方案查询服务
 */
public class InvestigationSolutionQueryService {

    private static final HRBaseServiceHelper INV_SOLUTION_HELPER = new HRBaseServiceHelper("soecadm_invsolution");

    /**
     * 按id查询调查方案，没有时为null
     */
    public DynamicObject getInvestigationSolutionById(Long id) {
        return INV_SOLUTION_HELPER.loadSingle(id);
    }
}
