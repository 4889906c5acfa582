/*
 * Loads the enabled appointment reason groups of one category.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免事由组查询服务
 */
public class ApptReasonGroupQueryService {

    private static final HRBaseServiceHelper REASON_GROUP_HELPER = new HRBaseServiceHelper("soecadm_apptreasongroup");

    /**
     * 可用的任免事由组
     *
     * @param appremCat 1-任职，2-免去
     */
    public DynamicObject[] getApptReasonGroup(String appremCat) {
        return REASON_GROUP_HELPER.loadDynamicObjectArray(new QFilter[]{getApptReasonGroupFilter(appremCat)});
    }

    public QFilter getApptReasonGroupFilter(String appremCat) {
        // Matches the given category with enable value "1". getApptReasonGroup loads with this
        // same filter, so a caller that adds it to its own query sees the same groups.
        return new QFilter("appremcat", "=", appremCat).and("enable", "=", "1");
    }
}
