/*
 * Reads the record tab configuration and shapes it into at most ten tab groups. Each group holds a
 * track name and at most ten activity tab entries built as TabEntity objects.
 */
package kd.sihc.soecadm.business.domain.appremrec.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.dto.TabEntity;

/**
 * 纪实页签服务
 */
public class AppRemRecTabService {

    private static final int MAX_TAB_NUM = 10;

    private AppRemRecTabService() {
    }

    /**
     * 纪实页签配置（soecadm_rectab）：按顺序最多10个分组，每组 trackname 与最多10个活动页签 activityentry；没有配置时为 null
     */
    public static List<Map<String, Object>> getReportTabs() {
        // A null filter loads every configuration row.
        DynamicObject[] groups = new HRBaseServiceHelper("soecadm_rectab").loadDynamicObjectArray(null);
        List<Map<String, Object>> tabs = new ArrayList<>();
        // Sorting by seq happens before limit, so the ten groups with the lowest seq are kept, not
        // the first ten loaded. The same cap of ten also applies to the entries of each group.
        Arrays.stream(groups).sorted(Comparator.comparingLong(group -> group.getLong("seq"))).limit(MAX_TAB_NUM)
            .forEach(group -> {
                Map<String, Object> tab = new HashMap<>(4);
                tab.put("trackname", group.getString("trackname"));
                tab.put("activityentry", group.getDynamicObjectCollection("activityentry").stream().limit(MAX_TAB_NUM)
                    .map(row -> new TabEntity(row.getString("tabname"), row.getString("number"), row.getString("activitypage"),
                        row.getLong("activityid")))
                    .collect(Collectors.toCollection(ArrayList::new)));
                tabs.add(tab);
            });
        // Callers get null, not an empty list, when no group is configured.
        return tabs.isEmpty() ? null : tabs;
    }
}
