/*
 * Immutable, serializable description of one record tab: its display name, code, the page it opens
 * and the process activity it belongs to. Every value is set once in the constructor.
 */
package kd.sdk.sihc.soecadm.dto;

import java.io.Serializable;

/**
 * 纪实页签：名称、编码、打开的页面与对应的流程活动
 */
public class TabEntity implements Serializable {

    /**
     * Fixed serialization version; it must change whenever the fields change in a way that breaks
     * reading older serialized tabs.
     */
    private static final long serialVersionUID = 1L;

    private final String tabName;
    private final String number;
    private final String activityPage;
    private final Long activityId;

    public TabEntity(String tabName, String number, String activityPage, Long activityId) {
        this.tabName = tabName;
        this.number = number;
        this.activityPage = activityPage;
        this.activityId = activityId;
    }

    public String getTabName() {
        return tabName;
    }

    public String getNumber() {
        return number;
    }

    public String getActivityPage() {
        return activityPage;
    }

    public Long getActivityId() {
        return activityId;
    }
}
