/*
 * Replaces the activity group instance rows of one bill. All existing rows for the bill id are
 * deleted, then one new row is built and saved for each activity map, so the stored rows mirror
 * the given list.
 */
package kd.sdk.sihc.soecadm.business.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动组实例服务
 */
public class ActivityGroupInsCommonService {

    private static final HRBaseServiceHelper GROUP_INS_HELPER = new HRBaseServiceHelper("soecadm_activitygroupins");

    /**
     * 以给出的活动（activity、activitytype、status、name）重写单据的活动组实例
     */
    public void updateActivityGroupIns(Long billId, List<Map<String, Object>> activities) {
        // Deletion runs first so repeated calls do not stack duplicates; an empty list leaves the
        // bill with no rows.
        GROUP_INS_HELPER.deleteByFilter(new QFilter[]{new QFilter("billid", "=", billId)});
        for (Map<String, Object> activity : activities) {
            DynamicObject groupIns = new DynamicObject(new DynamicObjectType("soecadm_activitygroupins"));
            groupIns.set("billid", billId);
            // Each map key is used as a property name, so keys must match fields of the entity; a
            // key named billid would overwrite the id set just above.
            activity.forEach(groupIns::set);
            GROUP_INS_HELPER.saveOne(groupIns);
        }
    }
}
