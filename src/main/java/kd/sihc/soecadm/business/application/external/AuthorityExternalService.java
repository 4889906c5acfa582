/*
 * Static permission helpers for the current request user. They check whether the user may reach
 * the business units of given bills, fetch the user's data rule for an entity permission item, and
 * expand root organizations into their full subtree.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限外部服务
 */
public class AuthorityExternalService {

    /**
     * 查询权限项
     */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    private AuthorityExternalService() {
    }

    /**
     * 当前用户是否有这些单据所属业务单元的权限（没有业务单元的单据不受限）
     */
    public static boolean checkOrgPermission(DynamicObject[] bills) {
        // allMatch stops at the first bill that fails, and an empty array returns true.
        return Arrays.stream(bills).allMatch(bill -> {
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                return true;
            }
            // Permission is queried once per bill with that bill's own entity name, so bills of
            // different entities can be checked together.
            HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "15", "soecadm", bill.getDataEntityType().getName(), PERM_ITEM_QUERY);
            // The org primary key is cast to Long, so it must hold a Long value.
            return permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains((Long) org.getPkValue());
        });
    }

    /**
     * 用户在实体权限项上的数据规则，没有时返回null
     *
     * @param appId 应用，为空时取本应用
     * @param dataEntity 操作的数据（预留）
     * @param opKey 操作（预留）
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, String appId, DynamicObject dataEntity,
            String opKey) {
        // dataEntity and opKey are not passed on; only the user, app, entity and permission item
        // decide the rule.
        return PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
                appId == null ? "soecadm" : appId, entityNumber, permItemId);
    }

    /**
     * 组织（boid）及其所有下级组织，每个为 {orgId}
     */
    public static List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgBoIds) {
        // Walks the tree one level at a time by parent. Example: roots [1] find children 2 and 3;
        // the next query on parentorg in [2, 3] finds 4; 4 has no children, so the loop ends with
        // 1, 2, 3, 4.
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorghr");
        // LinkedHashSet keeps the roots first, then descendants in the order found, and drops
        // duplicates.
        Set<Long> orgIds = new LinkedHashSet<>(orgBoIds);
        List<Long> level = new ArrayList<>(orgBoIds);
        while (!level.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : orgHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("parentorg", "in", level)})) {
                // Only ids not seen before go to the next level, so a cycle in parent links cannot
                // loop forever.
                if (orgIds.add(org.getLong("boid"))) {
                    children.add(org.getLong("boid"));
                }
            }
            level = children;
        }
        List<Map<String, Object>> subOrgs = new ArrayList<>(orgIds.size());
        // Each entry is an immutable single-key map.
        orgIds.forEach(id -> subOrgs.add(Collections.singletonMap("orgId", id)));
        return subOrgs;
    }
}
