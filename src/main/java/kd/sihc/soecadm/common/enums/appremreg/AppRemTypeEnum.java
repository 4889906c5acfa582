/*
 * Translates codes into the values saved on appointment-registration records. Codes are unique
 * across all four groups while values repeat, so lookups go by code.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 任免登记的枚举：编码对应保存的值
 */
public enum AppRemTypeEnum {
    /** 任免类型：任职、免职 */
    APPOINT("1", "1"), REMOVE("2", "2"),
    /** 任免方式：基于干部类别任免、基于岗位任免 */
    BY_CADRE_CATEGORY("10", "0"), BY_POST("11", "1"),
    /** 任岗模式：标准岗位、岗位、职位 */
    STANDARD_POSITION("20", "0"), POSITION("21", "1"), JOB("22", "2"),
    /** 是否主任职：否、是 */
    NOT_MAIN_POST("30", "0"), MAIN_POST("31", "1");

    private final String code;
    private final String value;

    AppRemTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /**
     * 编码对应的值，没有时为null
     */
    public static String getEnum(String code) {
        // Example: code "21" returns "1"; a null or unknown code returns null.
        for (AppRemTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.value;
            }
        }
        return null;
    }
}
