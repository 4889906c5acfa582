/*
 * Static lookups into employee position records, appointment relations and cadre files. The
 * position record helper serves the primary-position read, the active-record read and the read by
 * id. The relation helper reads appointment relations by position record id. The cadre list builds
 * its own helper on each call, and the private constructor prevents instances.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息（任职经历、任免关系）外部服务
 */
public class AppRemHRPIService {

    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper APPREM_REL_HELPER = new HRBaseServiceHelper("soecadm_appremrel");

    private AppRemHRPIService() {
    }

    /**
     * 员工在职的主任职：cmpemp_id、depemp_id；没有时为null
     */
    public static Map<String, Object> getPrimaryEmpposorgrelWithEmployeeId(long employeeId) {
        // A row qualifies only if it is both primary and in business status "1".
        DynamicObject primary = EMP_POS_ORG_REL_HELPER.loadDynamicObject(new QFilter("employee", "=", employeeId)
                .and("isprimary", "=", "1").and("businessstatus", "=", "1"));
        if (primary == null) {
            return null;
        }
        // Capacity 4 holds the two entries without resizing.
        Map<String, Object> ids = new HashMap<>(4);
        ids.put("cmpemp_id", primary.getLong("cmpemp.id"));
        ids.put("depemp_id", primary.getLong("depemp.id"));
        return ids;
    }

    /**
     * 员工业务状态生效的任职经历
     */
    public static DynamicObject[] getValidBusinessStatusAppRemRel(long employeeId) {
        return EMP_POS_ORG_REL_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "=", employeeId),
                new QFilter("businessstatus", "=", "1")});
    }

    /**
     * 有干部档案的员工
     */
    public static List<Long> getCadreEmployeeIds() {
        // No filter is passed, and ids are collected without removing duplicates, so an employee
        // with two cadre files appears twice.
        return Arrays.stream(new HRBaseServiceHelper("soecs_cadrefile").loadDynamicObjectArray(null))
                .map(cadre -> cadre.getLong("employee.id")).collect(Collectors.toList());
    }

    /**
     * 任职经历的任免关系，没有时为null
     */
    public static DynamicObject getAppointRemoveRelDyn(Long empPosOrgRelId) {
        // Matches on the empposrel field, so the argument is the position record id, not the
        // relation id.
        return APPREM_REL_HELPER.loadDynamicObject(new QFilter("empposrel", "=", empPosOrgRelId));
    }

    /**
     * 任职经历，没有时为null
     */
    public static DynamicObject getEmpposorgrelDynWithId(Long empposrelId) {
        // Loads by primary key.
        return EMP_POS_ORG_REL_HELPER.loadSingle(empposrelId);
    }
}
