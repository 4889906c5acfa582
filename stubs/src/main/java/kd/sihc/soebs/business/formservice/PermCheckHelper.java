// Stand-in for the other module's business operation check: the user must hold the operation on the form
// ("formId/opKey" among the scenario's permission items); otherwise the refusal's text.
package kd.sihc.soebs.business.formservice;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermCheckHelper {
    public static String bizOpCheckPerm(String opKey, List<Long> billIds, String formId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soebs", formId, opKey)
            ? "" : "无“" + opKey + "”的操作权限，不能处理" + billIds.size() + "条任免登记。";
    }
}
