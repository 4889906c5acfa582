/*
 * Links each motion object type's saved key to the card field holding the object and to the
 * base-data entity behind that field; for example, key "3" reads field job from entity hbjm_jobhr.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 动议对象类型：卡片上 motiontypemode 的值、卡片所取的字段与其基础资料
 */
public enum MotionTypeEnum {
    MOTION_TYPE_POSITION("1", "position", "hbpm_positionhr"),
    MOTION_TYPE_STPOSITION("2", "stposition", "hbpm_stposition"),
    MOTION_TYPE_JOB("3", "job", "hbjm_jobhr"),
    MOTION_TYPE_CADRECATEGORY("4", "cadrecategory", "hbss_cadrecategory");

    private final String key;
    private final String field;
    private final String entity;

    MotionTypeEnum(String key, String field, String entity) {
        this.key = key;
        this.field = field;
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public String getField() {
        return field;
    }

    public String getEntity() {
        return entity;
    }
}
