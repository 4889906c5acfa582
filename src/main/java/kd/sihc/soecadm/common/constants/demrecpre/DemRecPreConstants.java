package kd.sihc.soecadm.common.constants.demrecpre;

/**
 * 民主推荐常量
 */
public interface DemRecPreConstants {
}
