package kd.sihc.soecadm.common.constants;

/**
 * 民主测评常量
 */
public interface DemevalConstants {

    /**
     * 一个测评任务最多的被测评对象数
     */
    int MAX_DEMEVAL_PERSON = 100;
}
