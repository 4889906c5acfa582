/*
 * Finds the investigation record linked to an appointment and removal registration, and hands back
 * only its id.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 调查记录查询服务
 */
public class InvrecordQueryService {

    private static final HRBaseServiceHelper INVRECORD_HELPER = new HRBaseServiceHelper("soecadm_invrecord");

    /**
     * 任免登记的调查记录id，没有时为null
     */
    public Long getInvrecordId(Long appremregId) {
        DynamicObject invrecord = INVRECORD_HELPER.loadDynamicObject(new QFilter("appremregid", "=", appremregId));
        // Yields null when no record matches, so callers must handle a registration without an
        // investigation.
        return invrecord == null ? null : invrecord.getLong("id");
    }
}
