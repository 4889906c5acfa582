/*
 * An eager singleton that checks whether the current request user holds a permission item on a
 * form in the soecadm app.
 */
package kd.sihc.soecadm.business.domain.repository.permission;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限仓储
 */
public class PermissionRepository {

    private static final PermissionRepository INSTANCE = new PermissionRepository();

    private PermissionRepository() {
    }

    public static PermissionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户是否有表单的操作权限项
     */
    public boolean checkOperatePermission(String formId, String permItemId) {
        // The user id comes from the request context, so the check always applies to the calling
        // user.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", formId,
                permItemId);
    }
}
