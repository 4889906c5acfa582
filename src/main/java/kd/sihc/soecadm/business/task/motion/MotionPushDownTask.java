package kd.sihc.soecadm.business.task.motion;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;

/**
 * 动议下推任务
 */
public class MotionPushDownTask {

    private static final HRBaseServiceHelper MOTION_HELPER = new HRBaseServiceHelper("soecadm_motionpre");

    private static final HRBaseServiceHelper APPREM_REG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 按映射下推：免职动议的每个免职人选生成一张任免登记（免职）。给出单据时用单据，否则按id取单据
     */
    public void dispatchRuleTask(String mapCode, List<Object> pkIds, DynamicObject bill) {
        if (!MapNumEnum.REM_MOT_APPREM_MAP.getCode().equals(mapCode)) {
            return;
        }
        DynamicObject[] motions = bill != null ? new DynamicObject[]{bill}
                : MOTION_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pkIds)});
        Arrays.stream(motions).forEach(this::pushRemovals);
    }

    private void pushRemovals(DynamicObject motion) {
        for (DynamicObject row : motion.getDynamicObjectCollection("motionrentry")) {
            DynamicObject appRemReg = new DynamicObject(new DynamicObjectType("soecadm_appremreg"));
            appRemReg.set("billsource", "2");
            appRemReg.set("motionpre", MOTION_HELPER.queryOne("id,billno", new QFilter[]{new QFilter("id", "=", motion.getPkValue())}));
            appRemReg.set("org", motion.get("org"));
            appRemReg.set("employee", row.get("employee"));
            appRemReg.set("appremtype", "2");
            appRemReg.set("appremstatus", "A");
            DynamicObjectCollection removals = appRemReg.getDynamicObjectCollection("rentryentity");
            DynamicObject removal = removals.addNew();
            removal.set("rappointtype", row.get("rappointtype"));
            removal.set("rapptreasongroup", row.get("rapptreasongroup"));
            removal.set("rempposorgrelid", row.getLong("empposrel.id"));
            APPREM_REG_HELPER.saveOne(appRemReg);
        }
    }
}
