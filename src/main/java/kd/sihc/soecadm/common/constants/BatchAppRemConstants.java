package kd.sihc.soecadm.common.constants;

/**
 * 任免信息批量导入常量
 */
public interface BatchAppRemConstants {
}
