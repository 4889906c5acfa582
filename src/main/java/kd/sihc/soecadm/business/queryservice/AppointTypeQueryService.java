/*
 * Loads the enabled appointment types of one category.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免类型查询服务
 */
public class AppointTypeQueryService {

    private static final HRBaseServiceHelper APPOINT_TYPE_HELPER = new HRBaseServiceHelper("soecadm_appointtype");

    /**
     * 可用的任免类型
     *
     * @param appremCat 1-任职，2-免去
     */
    public DynamicObject[] getAppointType(String appremCat) {
        return APPOINT_TYPE_HELPER.loadDynamicObjectArray(new QFilter[]{getAppointTypeFilter(appremCat)});
    }

    public QFilter getAppointTypeFilter(String appremCat) {
        // Matches the given category with enable value "1". getAppointType loads with this same
        // filter, so a caller that adds it to its own query sees the same types.
        return new QFilter("appremcat", "=", appremCat).and("enable", "=", "1");
    }
}
