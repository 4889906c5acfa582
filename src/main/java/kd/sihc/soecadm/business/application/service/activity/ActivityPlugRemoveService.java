/*
 * Reads the runtime settings of each activity in a business bill's process from the runtime
 * activity entity. The settings are returned keyed by activity id.
 */
package kd.sihc.soecadm.business.application.service.activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程环节增删服务
 */
public class ActivityPlugRemoveService {

    private static final HRBaseServiceHelper RUNTIME_ACTIVITY_HELPER = new HRBaseServiceHelper("soecadm_runtimeactivity");

    /**
     * 业务单据所在流程中各环节的运行时配置（bizid 为业务单据id），没有配置的环节不在结果中
     */
    public Map<Long, RuntimeActivityConf> queryRuntimeActivityNodeSuperOne(DynamicObject bizActivity, List<Long> activityIds) {
        Map<Long, RuntimeActivityConf> confs = new HashMap<>(activityIds.size());
        // A null bill gives an empty map without running a query.
        if (bizActivity == null) {
            return confs;
        }
        DynamicObject[] rows = RUNTIME_ACTIVITY_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizid", "=", bizActivity.getPkValue()), new QFilter("activityid", "in", activityIds)});
        for (DynamicObject row : rows) {
            // If two rows share an activity id, the later row replaces the earlier one in the map.
            confs.put(row.getLong("activityid"), new RuntimeActivityConf(row.getBoolean("hidden"), row.getBoolean("enable")));
        }
        return confs;
    }
}
