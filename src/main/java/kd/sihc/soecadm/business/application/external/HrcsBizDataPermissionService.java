/*
 * Turns the current user's permitted organizations in the soecadm app into query filters for
 * selection lists. Each method asks the permission service for the user's permitted organizations.
 * If the user has every organization, two methods let any non-null org through and one returns
 * null. Otherwise each limits a field to the permitted ids.
 */
package kd.sihc.soecadm.business.application.external;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务数据权限服务
 */
public class HrcsBizDataPermissionService {

    /**
     * 查询权限项
     */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    /**
     * 当前用户有权的行政组织，作为F7列表的过滤条件
     */
    public QFilter getUserAdminOrgsF74View(String entityNumber, String orgField) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "10", "soecadm", entityNumber, PERM_ITEM_QUERY);
        if (permOrgs.hasAllOrgPerm()) {
            // Full permission still excludes rows whose org field is empty.
            return new QFilter(orgField, "is not null");
        }
        return new QFilter(orgField, "in", permOrgs.getHasPermOrgs());
    }

    /**
     * 管理员有权的行政组织，作为F7列表按授权分录过滤的条件；有全部组织权限时不过滤（null）
     */
    public QFilter getUserAdminOrgF7Filter(String entityNumber, String orgField, String authEntryOrgField) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "10", "soecadm", entityNumber, PERM_ITEM_QUERY);
        // Returning null instead of a filter lets the caller skip adding the condition.
        return permOrgs.hasAllOrgPerm() ? null : new QFilter(authEntryOrgField, "in", permOrgs.getHasPermOrgs());
    }

    /**
     * 当前用户有权的主任职组织
     */
    public QFilter getUserOrgFilter(String orgField) {
        // No entity number is given here, unlike the other two methods.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "15", "soecadm", null, PERM_ITEM_QUERY);
        return permOrgs.hasAllOrgPerm() ? new QFilter(orgField, "is not null")
                : new QFilter(orgField, "in", permOrgs.getHasPermOrgs());
    }
}
