/*
 * Builds admin-org permission restrictions for the current user or a given user, and narrows the
 * job picker on the proposed-appointment entry. Both org methods ask PermissionServiceHelper for
 * the permitted orgs and handle full-org permission apart from a listed set of orgs.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限领域服务
 */
public class AuthorityDomainService {

    private AuthorityDomainService() {
    }

    /**
     * 当前用户有权的行政组织，作为该字段的过滤条件
     */
    public static QFilter getAdminOrgFilter(String field) {
        // App, registration entity and permission item are fixed here, for the current user; the
        // result decides the filter on the given field.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                "soecadm", "soecadm_appremreg", "47150e89000000ac");
        // With permission on all orgs, the filter only requires the field to be set, so no org
        // list is built.
        return permOrgs.hasAllOrgPerm() ? new QFilter(field, "is not null") : new QFilter(field, "in", permOrgs.getHasPermOrgs());
    }

    /**
     * 用户在实体权限项上有权的行政组织（全部有权时为所有行政组织）
     */
    public static List<Long> getUserAdminOrg(long userId, String appNum, String entityNum, String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appNum, entityNum, permItemId);
        // Full permission expands into the id of every haos_adminorghr row, so the list can be as
        // large as that table.
        return permOrgs.hasAllOrgPerm() ? Arrays.stream(new HRBaseServiceHelper("haos_adminorghr").query("id", null))
                .map(org -> org.getLong("id")).collect(Collectors.toList()) : permOrgs.getHasPermOrgs();
    }

    /**
     * 职务只能选拟任分录当前行组织可用的职务
     */
    public static void setOrgDesignRange(BeforeF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        // A current row must exist in aentryentity, because its index selects the row whose org is
        // read.
        int row = control.getView().getModel().getEntryCurrentRowIndex("aentryentity");
        DynamicObject org = control.getView().getModel().getEntryEntity("aentryentity").get(row).getDynamicObject("aorg");
        // With no org on the current row, no filter is added and the picker is unrestricted.
        if (org != null) {
            evt.addCustomQFilter(BaseDataServiceHelper.getBaseDataFilter("hbjm_jobhr", org.getLong("id")));
        }
    }
}
