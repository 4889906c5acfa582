/*
 * Holds the saved status keys of a motion: "A" for draft, "C" for completed.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 动议状态
 */
public enum MotionStatusEnum {
    /** 暂存 */
    MOTION_SAVE("A"),
    /** 已完成 */
    MOTION_DONE("C");

    private final String key;

    MotionStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
