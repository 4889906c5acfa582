/*
 * Reads the runtime activities of a bill's process. It returns them in sequence order as plain
 * maps, wrapped in a result map with a success flag.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程外部服务
 */
public class WorkFlowExternalService {

    private static final HRBaseServiceHelper RUNTIME_ACTIVITY_HELPER = new HRBaseServiceHelper("soecadm_runtimeactivity");

    /**
     * 单据流程中运行时的环节（按顺序）：success 为是否查到单据，data 为各环节
     */
    public Map<String, Object> queryRuntimeActivityNode(DynamicObject appRem) {
        Map<String, Object> result = new HashMap<>(4);
        // success only tells whether a bill was given, so an existing bill with no runtime rows
        // still succeeds with an empty data list.
        result.put("success", appRem != null);
        if (appRem == null) {
            // Without a bill the result has no data key at all, so callers must check success
            // first.
            return result;
        }
        // Rows are matched on bizid against the bill's key and sorted ascending by seq, so seq 3,
        // 1, 2 comes out 1, 2, 3. Rows with equal seq keep load order because the sort is stable.
        List<Map<String, Object>> nodes = Arrays.stream(RUNTIME_ACTIVITY_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("bizid", "=", appRem.getPkValue())}))
            .sorted(Comparator.comparingLong(row -> row.getLong("seq")))
            .map(row -> {
                // Capacity 16 holds the eight keys without resizing.
                Map<String, Object> node = new HashMap<>(16);
                node.put("activityId", row.getLong("activityid"));
                node.put("activityName", row.getString("activityname"));
                // Flag columns are copied as the strings stored, not converted to booleans.
                node.put("isMustNode", row.getString("ismustnode"));
                node.put("delStatus", row.getString("delstatus"));
                node.put("isInNodeAfter", row.getString("isinnodeafter"));
                node.put("isExampleExist", row.getString("isexampleexist"));
                node.put("isProcessNode", row.getString("isprocessnode"));
                node.put("activityStatus", row.getString("activitystatus"));
                return node;
            }).collect(Collectors.toList());
        result.put("data", nodes);
        return result;
    }
}
