// Stand-in for the HR platform's call into another HR service: the data permission service's getDataRule (user,
// app, entity, permission item) answers from the platform's permissions; the employee service's
// checkEmployeeStatus answers, for each employee id, whether the "hrpi_employee" row is not "resigned".
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        if ("IHRCSDataPermissionService".equals(serviceName) && "getDataRule".equals(methodName)) {
            return PermissionServiceHelper.getDataRule((Long) params[0], (String) params[1], (String) params[2],
                    (String) params[3]);
        }
        if ("IHRPIEmployeeService".equals(serviceName) && "checkEmployeeStatus".equals(methodName)) {
            Map<Long, Boolean> inService = new HashMap<>();
            for (DynamicObject employee : Store.find("hrpi_employee", new QFilter("id", "in", params[0]))) {
                inService.put(employee.getLong("id"), !employee.getBoolean("resigned"));
            }
            return inService;
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName);
    }
}
