/*
 * Maps each post mode to the string code stored in data, which getNumber returns.
 */
package kd.sdk.sihc.soecadm.enums;

/**
 * 岗位模式
 */
public enum PostPatterEnum {

    /**
     * 标准岗位
     */
    STDPOSITION("0"),

    /**
     * 岗位
     */
    POSITION("1"),

    /**
     * 职务
     */
    JOB("2");

    private final String number;

    PostPatterEnum(String number) {
        this.number = number;
    }

    /**
     * Returns the stored code, "0" to "2" in declaration order.
     */
    public String getNumber() {
        return number;
    }
}
