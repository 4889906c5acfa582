package kd.sihc.soecadm.common.constants.demeval;

import java.util.Arrays;
import java.util.List;

/**
 * 民主测评常量
 */
public interface DemEvalConstants {

    /**
     * 民主测评可用的测评场景（预置）
     */
    List<Long> TEMP_EVALSCEN_ID = Arrays.asList(1010L, 1020L);
}
