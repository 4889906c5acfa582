/*
 * Maps the entry operation keys of three inspection sub-tables to their entity numbers, so a
 * caller holding only an operation key can find the entity to work on.
 */
package kd.sihc.soecadm.common.constants.subcheck;

import java.util.Arrays;

/**
 * 考察子表：录入操作与实体
 */
public enum SubCheckAreaEnum {

    /**
     * 核实
     */
    VERIFY("subcheck_verify", "soecadm_verify"),

    /**
     * 档案核查
     */
    ARCVER("subcheck_arcver", "soecadm_arcver"),

    /**
     * 报告核查
     */
    REPVER("subcheck_repver", "soecadm_repver");

    private final String opKey;

    private final String entityName;

    SubCheckAreaEnum(String opKey, String entityName) {
        this.opKey = opKey;
        this.entityName = entityName;
    }

    /**
     * 录入操作对应的考察子表实体，没有时为null
     */
    public static String getEntityName(String opKey) {
        // Linear scan of the constants; an unknown or null key matches none and yields null,
        // because equals is called on the constant's key.
        return Arrays.stream(values()).filter(area -> area.opKey.equals(opKey)).findFirst()
                .map(area -> area.entityName).orElse(null);
    }
}
