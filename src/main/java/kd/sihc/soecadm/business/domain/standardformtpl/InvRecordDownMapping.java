/*
 * Supplies export values for an investigation record. The leader value joins each invleader person
 * name with 、, and gives an empty string when no leader is set.
 */
package kd.sihc.soecadm.business.domain.standardformtpl;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考察记录导出的取值
 */
public class InvRecordDownMapping {

    /**
     * 考察组组长：组长（invleader，多选）的姓名，以“、”相连
     */
    public String getIntvLeaderVal(DynamicObject invRecord) {
        return invRecord.getDynamicObjectCollection("invleader").stream()
            .map(leader -> leader.getString("fbasedataid.person.name")).collect(Collectors.joining("、"));
    }
}
