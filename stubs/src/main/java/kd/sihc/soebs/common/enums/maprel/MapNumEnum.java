// Stand-in for the other module's push-down mappings: each has its code.
package kd.sihc.soebs.common.enums.maprel;

public enum MapNumEnum {
    /** 免职动议生成任免登记 */
    REM_MOT_APPREM_MAP("rem_mot_apprem"),
    /** 民主推荐生成任免登记 */
    APP_DEM_APPREM_MAP("app_dem_apprem");

    private final String code;

    MapNumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
