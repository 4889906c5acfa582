/*
 * Loads single motion bills through one shared helper, either with a caller's filter or by exact
 * bill number.
 */
package kd.sihc.soecadm.business.queryservice.apprempre;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动议查询服务
 */
public class MotionPreQueryService {

    private static final HRBaseServiceHelper MOTION_HELPER = new HRBaseServiceHelper("soecadm_motionpre");

    /**
     * 满足条件的一张动议，没有时为null
     */
    public DynamicObject queryDynamicObjectByFilter(QFilter filter) {
        return MOTION_HELPER.loadDynamicObject(filter);
    }

    /**
     * 单据编号对应的动议，没有时为null
     */
    public DynamicObject queryMotionBillByBillNo(String billNo) {
        // Compares billno with =, so the number must match exactly. When none matches, the result
        // is null.
        return MOTION_HELPER.loadDynamicObject(new QFilter("billno", "=", billNo));
    }
}
