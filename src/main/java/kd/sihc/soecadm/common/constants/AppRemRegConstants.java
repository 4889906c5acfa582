package kd.sihc.soecadm.common.constants;

/**
 * 任免登记常量
 */
public interface AppRemRegConstants {

    /**
     * 系统管理员（后台生成的单据的创建人、修改人）
     */
    long CREATOR_ADMIN = 1L;
}
