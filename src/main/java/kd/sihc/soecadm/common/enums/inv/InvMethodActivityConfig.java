/*
 * Pairs each preset workflow activity id with the investigation-method option field that belongs
 * to it.
 */
package kd.sihc.soecadm.common.enums.inv;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 调查方式选项与流程环节（预置环节id）
 */
public enum InvMethodActivityConfig {

    VERIFY(2001L, "verify"),
    SOLOPINION(2002L, "solopinion"),
    INVCONVER(2003L, "invconver"),
    DEMAPPR(2004L, "demappr"),
    ARCVER(2005L, "arcver"),
    COMVER(2006L, "comver"),
    REPVER(2007L, "repver"),
    SOLVER(2008L, "solver");

    private final Long activityId;

    private final String optionKey;

    InvMethodActivityConfig(Long activityId, String optionKey) {
        this.activityId = activityId;
        this.optionKey = optionKey;
    }

    /**
     * 环节id → 调查方式选项字段
     */
    public static Map<Long, String> getInvMethodActivityMap() {
        // A LinkedHashMap keeps declaration order, so iteration runs from 2001 to 2008; each call
        // builds a new map that the caller may change.
        Map<Long, String> map = new LinkedHashMap<>();
        Arrays.stream(values()).forEach(config -> map.put(config.activityId, config.optionKey));
        return map;
    }

    /**
     * 有调查方式选项的环节
     */
    public static List<Long> getInvActivityList() {
        // Returns the same ids in the same order as the map keys; the first is 2001 for verify.
        return Arrays.stream(values()).map(config -> config.activityId).collect(Collectors.toList());
    }
}
