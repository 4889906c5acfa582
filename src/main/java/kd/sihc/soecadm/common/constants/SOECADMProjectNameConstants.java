package kd.sihc.soecadm.common.constants;

/**
 * 工程名常量
 */
public interface SOECADMProjectNameConstants {
}
