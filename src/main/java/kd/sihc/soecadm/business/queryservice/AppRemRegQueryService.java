/*
 * Reads appointment and removal registrations through one shared helper. Every single-record
 * lookup goes through getAppRemRegInfo, and the array lookups filter on id.
 */
package kd.sihc.soecadm.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免登记查询服务
 */
public class AppRemRegQueryService {

    private static final HRBaseServiceHelper APPREM_REG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 任免登记，没有时为null
     */
    public DynamicObject getAppRemRegInfo(Long id) {
        return APPREM_REG_HELPER.loadSingle(id);
    }

    /**
     * 任免登记（流程查询用），没有时为null
     */
    public DynamicObject getAppRemInfo(Long billId) {
        return getAppRemRegInfo(billId);
    }

    /**
     * 任免登记所属的动议，没有时为null
     */
    public Long getMotionPreId(Long appRemRegId) {
        DynamicObject appRemReg = getAppRemRegInfo(appRemRegId);
        // Returns null both when the registration is missing and when it has no linked motion. The
        // id is read only after the reference is checked.
        return appRemReg == null || appRemReg.getDynamicObject("motionpre") == null ? null : appRemReg.getLong("motionpre.id");
    }

    /**
     * 查看流程的单据：任免登记本身
     */
    public DynamicObject[] getAppInfos(Long appRemRegId) {
        // Wraps the one id in a list, so the result holds at most one registration.
        return getAppRemRegInfos(java.util.Collections.singletonList(appRemRegId));
    }

    /**
     * 任免登记是否已终止（生效状态为已失效）
     */
    public boolean isAppRemRegTerminate(long appRemRegId) {
        DynamicObject appRemReg = getAppRemRegInfo(appRemRegId);
        // A missing registration counts as not terminated.
        return appRemReg != null && "2".equals(appRemReg.getString("validstatus"));
    }

    /**
     * 按id取任免登记，已删除的不在其中
     */
    public DynamicObject[] getAppRemRegInfos(List<Long> ids) {
        return APPREM_REG_HELPER.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }
}
