/*
 * Holds the saved key "1" that marks a democratic evaluation task as a draft.
 */
package kd.sihc.soecadm.common.enums.demeval;

/**
 * 民主测评任务状态
 */
public enum DemEvalStatusEnum {

    /**
     * 暂存
     */
    DEMEVAL_WAIT("1");

    private final String key;

    DemEvalStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
