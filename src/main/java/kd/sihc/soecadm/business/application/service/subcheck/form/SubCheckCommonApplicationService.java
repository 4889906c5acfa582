/*
 * Holds one read-only map from investigation-record attachment field prefixes to the sub-check
 * entities that also store those attachments.
 */
package kd.sihc.soecadm.business.application.service.subcheck.form;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * 考察子表通用应用服务
 */
public class SubCheckCommonApplicationService {

    /**
     * 附件也存到调查记录的考察子表：调查记录附件字段的前缀 → 考察子表实体
     */
    public static final Map<String, String> IMMUTABLE_MAP = ImmutableMap.of(
            "arcver", "soecadm_arcver",
            "repver", "soecadm_repver");

    /**
     * Only constants live here, so the class is not instantiated.
     */
    private SubCheckCommonApplicationService() {
    }
}
