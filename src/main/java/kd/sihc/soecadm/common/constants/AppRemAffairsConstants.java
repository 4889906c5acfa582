package kd.sihc.soecadm.common.constants;

/**
 * 任免事务常量
 */
public interface AppRemAffairsConstants {

    /**
     * 预置的全职岗位类别
     */
    long POSTYPE_FULLTIME_ID = 1010L;
}
