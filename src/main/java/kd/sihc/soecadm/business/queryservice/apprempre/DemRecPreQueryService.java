/*
 * Looks up democratic recommendation bills. A lookup uses either a caller-supplied filter or a
 * motion, following the motion to the recommendation that carries its bill number.
 */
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
     * 动议对应的民主推荐（以动议编号关联），没有时为null
     */
    public Long queryDemRecPreIdByMotionPreId(Long motionPreId) {
        // A null motion id skips the database read. The motion is loaded with a helper created for
        // this call.
        DynamicObject motion = motionPreId == null ? null : new HRBaseServiceHelper("soecadm_motionpre").loadSingle(motionPreId);
        // The link is by value: the motion's billno must equal the recommendation's motionbillno.
        // For example, motion billno M001 finds the recommendation whose motionbillno is M001.
        DynamicObject demRecPre = motion == null ? null
                : DEMRECPRE_HELPER.loadDynamicObject(new QFilter("motionbillno", "=", motion.getString("billno")));
        return demRecPre == null ? null : demRecPre.getLong("id");
    }

    /**
     * 满足条件的民主推荐（含所选属性，分录属性以分录标识开头）
     */
    public DynamicObject[] queryDynamicObjectsWithPropertiesByFilters(String selectProperties, QFilter[] filters) {
        return DEMRECPRE_HELPER.loadDynamicObjectArray(filters);
    }
}
