/*
 * Turns source bills into new appointment and removal registrations. dispatchRuleTask picks the
 * branch from the mapping code, then loads the bills or takes the one given. Each bill goes to
 * pushAppointments for democratic recommendations or to pushRemovals for removal motions. Each
 * registration references its source bill, reloaded with only id and billno, and is saved on its
 * own as soon as it is built.
 */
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

    private static final HRBaseServiceHelper DEMREC_HELPER = new HRBaseServiceHelper("soecadm_demrecpre");

    private static final HRBaseServiceHelper APPREM_REG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 按映射下推：免职动议的每个免职人选生成一张任免登记（免职）；民主推荐每张卡片中推荐的人员生成一张任免登记（任职，拟任为卡片的岗位）。
     * 给出单据时用单据，否则按id取单据
     */
    public void dispatchRuleTask(String mapCode, List<Object> pkIds, DynamicObject bill) {
        // The mapping code decides the branch: the democratic-recommendation map selects
        // pushAppointments, and the removal-motion map selects pushRemovals. Any other code
        // returns without doing anything.
        boolean demRec = MapNumEnum.APP_DEM_APPREM_MAP.getCode().equals(mapCode);
        if (!demRec && !MapNumEnum.REM_MOT_APPREM_MAP.getCode().equals(mapCode)) {
            return;
        }
        HRBaseServiceHelper helper = demRec ? DEMREC_HELPER : MOTION_HELPER;
        // A passed bill wins over pkIds, which are then not read. Otherwise every id is loaded
        // through the helper for the chosen branch.
        DynamicObject[] bills = bill != null ? new DynamicObject[]{bill}
                : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pkIds)});
        Arrays.stream(bills).forEach(demRec ? this::pushAppointments : this::pushRemovals);
    }

    private void pushAppointments(DynamicObject demRecPre) {
        for (DynamicObject card : demRecPre.getDynamicObjectCollection("soecadm_recrescard")) {
            for (DynamicObject person : card.getDynamicObjectCollection("rrecsubentry")) {
                // Only recommended people whose conclusion is "1" get a registration. A card with
                // two such people yields two registrations with the same position data.
                if (!"1".equals(person.getString("conclusion"))) {
                    continue;
                }
                DynamicObject appRemReg = new DynamicObject(new DynamicObjectType("soecadm_appremreg"));
                // The source reference is queried again for every person, each time with only id
                // and billno.
                appRemReg.set("demrecpre", DEMREC_HELPER.queryOne("id,billno", new QFilter[]{new QFilter("id", "=", demRecPre.getPkValue())}));
                appRemReg.set("employee", person.get("rappremperson.employee"));
                appRemReg.set("appremtype", "1");
                appRemReg.set("appremstatus", "A");
                // Adds one appointment row, copying the card's admin org, position, standard
                // position and job.
                DynamicObject appointment = appRemReg.getDynamicObjectCollection("aentryentity").addNew();
                appointment.set("aorg", card.get("radminorg"));
                appointment.set("aposition", card.get("rposition"));
                appointment.set("astposition", card.get("rstposition"));
                appointment.set("ajob", card.get("rjob"));
                APPREM_REG_HELPER.saveOne(appRemReg);
            }
        }
    }

    private void pushRemovals(DynamicObject motion) {
        for (DynamicObject row : motion.getDynamicObjectCollection("motionrentry")) {
            DynamicObject appRemReg = new DynamicObject(new DynamicObjectType("soecadm_appremreg"));
            appRemReg.set("billsource", "2");
            // The motion header supplies the org. Each removal-candidate row supplies the employee
            // and one removal entry.
            appRemReg.set("motionpre", MOTION_HELPER.queryOne("id,billno", new QFilter[]{new QFilter("id", "=", motion.getPkValue())}));
            appRemReg.set("org", motion.get("org"));
            appRemReg.set("employee", row.get("employee"));
            appRemReg.set("appremtype", "2");
            appRemReg.set("appremstatus", "A");
            DynamicObjectCollection removals = appRemReg.getDynamicObjectCollection("rentryentity");
            DynamicObject removal = removals.addNew();
            removal.set("rappointtype", row.get("rappointtype"));
            removal.set("rapptreasongroup", row.get("rapptreasongroup"));
            // Only the id of the row's empposrel reference is kept, stored as a long in
            // rempposorgrelid.
            removal.set("rempposorgrelid", row.getLong("empposrel.id"));
            APPREM_REG_HELPER.saveOne(appRemReg);
        }
    }
}
