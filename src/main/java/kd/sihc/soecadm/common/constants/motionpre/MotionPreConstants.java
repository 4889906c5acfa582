package kd.sihc.soecadm.common.constants.motionpre;

/**
 * 动议常量
 */
public interface MotionPreConstants {
}
