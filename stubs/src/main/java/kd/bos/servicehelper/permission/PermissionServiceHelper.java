// Stand-in for the platform's permission service: the scenario grants permissions under "permissions":
// "orgs" (the permitted org ids, or "all").
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        JSONObject grants = Host.scenario().getJSONObject("permissions");
        Object orgs = grants == null ? null : grants.get("orgs");
        if ("all".equals(orgs)) {
            return new HasPermOrgResult(true, List.of());
        }
        return new HasPermOrgResult(false, orgs == null ? List.of()
                : ((List<?>) orgs).stream().map(o -> ((Number) o).longValue()).collect(Collectors.toList()));
    }
}
