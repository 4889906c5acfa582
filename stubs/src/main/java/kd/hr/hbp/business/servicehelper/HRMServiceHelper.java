// Stand-in for the HR platform's call into another HR service: the data permission service's getDataRule (user,
// app, entity, permission item) answers from the platform's permissions.
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        if ("IHRCSDataPermissionService".equals(serviceName) && "getDataRule".equals(methodName)) {
            return PermissionServiceHelper.getDataRule((Long) params[0], (String) params[1], (String) params[2],
                    (String) params[3]);
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName);
    }
}
