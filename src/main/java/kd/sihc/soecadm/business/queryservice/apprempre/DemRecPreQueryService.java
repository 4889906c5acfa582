package kd.sihc.soecadm.business.queryservice.apprempre;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 民主推荐查询服务
 */
public class DemRecPreQueryService {

    private static final HRBaseServiceHelper DEMRECPRE_HELPER = new HRBaseServiceHelper("soecadm_demrecpre");

    /**
     * 满足条件的一张民主推荐，没有时为null
     */
    public DynamicObject queryDynamicObjectByFilter(QFilter filter) {
        return DEMRECPRE_HELPER.loadDynamicObject(filter);
    }

    /**
     * 满足条件的民主推荐（含所选属性，分录属性以分录标识开头）
     */
    public DynamicObject[] queryDynamicObjectsWithPropertiesByFilters(String selectProperties, QFilter[] filters) {
        return DEMRECPRE_HELPER.loadDynamicObjectArray(filters);
    }
}
