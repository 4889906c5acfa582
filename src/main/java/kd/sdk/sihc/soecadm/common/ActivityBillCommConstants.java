package kd.sdk.sihc.soecadm.common;

/**
 * 环节单据常量
 */
public interface ActivityBillCommConstants {
}
