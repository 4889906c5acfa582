// Stand-in for the other module's template queries: the templates of the orgs the user may administer.
package kd.sihc.soebs.business.queryservice;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TempManageQueryService {
    public QFilter queryTplByAppAdminOrg() {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                "soebs", "soebs_tempmanage", "47150e89000000ac");
        return orgs.hasAllOrgPerm() ? new QFilter("admorg", "is not null")
                : new QFilter("admorg", "in", orgs.getHasPermOrgs());
    }
}
