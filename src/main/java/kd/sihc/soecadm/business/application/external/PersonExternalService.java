/*
 * Static person lookups. They find the person behind an employee, and check whether an employee
 * has a cadre file and whether the current user may manage it. Both cadre checks read the cadre
 * file entity by employee.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员外部服务
 */
public class PersonExternalService {

    private static final HRBaseServiceHelper CADRE_FILE_HELPER = new HRBaseServiceHelper("soecs_cadrefile");

    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    private PersonExternalService() {
    }

    /**
     * 员工对应的人员：person_id
     */
    public static Map<String, Object> getEmployee(long employeeId) {
        DynamicObject employee = EMPLOYEE_HELPER.loadSingle(employeeId);
        // A missing employee still yields a map, with a null person_id; the result is an immutable
        // single-entry map.
        return Collections.singletonMap("person_id", employee == null ? null : employee.getLong("person.id"));
    }

    /**
     * 左为是否为干部，右为当前用户是否有该干部档案管理组织的权限
     */
    public static Pair<Boolean, Boolean> isCadreWithCadreFile(long employeeId) {
        DynamicObject cadreFile = CADRE_FILE_HELPER.loadDynamicObject(new QFilter("employee", "=", employeeId));
        if (cadreFile == null) {
            // Without a cadre file the result is (false, false), and the permission service is not
            // called.
            return Pair.of(false, false);
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                "soecadm", "soecs_cadrefile", "47150e89000000ac");
        // Permission holds if the user has all orgs or the file's org id is among the permitted
        // ones. Example: with permitted {10, 20}, file org 20 gives (true, true) and file org 30
        // gives (true, false).
        return Pair.of(true, permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(cadreFile.getLong("org.id")));
    }

    /**
     * 人员是否为干部（有干部档案）
     */
    public static boolean isCadre(long employeeId) {
        // Runs the same lookup as the cadre check above, without the permission step.
        return CADRE_FILE_HELPER.loadDynamicObject(new QFilter("employee", "=", employeeId)) != null;
    }
}
