// Stand-in for the platform's permission service: the scenario grants permissions under "permissions":
// "orgs" (the permitted org ids, or "all"), "items" ("entity/permItemId" the user holds) and "dataRules"
// ("entity/permItemId", or entity for every item, to a rule [property, operator, value]).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static JSONObject grants() {
        JSONObject grants = Host.scenario().getJSONObject("permissions");
        return grants == null ? new JSONObject() : grants;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        Object orgs = grants().get("orgs");
        if ("all".equals(orgs)) {
            return new HasPermOrgResult(true, List.of());
        }
        return new HasPermOrgResult(false, orgs == null ? List.of()
                : ((List<?>) orgs).stream().map(o -> ((Number) o).longValue()).collect(Collectors.toList()));
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONArray items = grants().getJSONArray("items");
        return items != null && items.contains(entityNum + "/" + permItemId);
    }

    /** The user's data rule on the entity (or the base entity it shares rows with), or null when none. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        JSONObject rules = grants().getJSONObject("dataRules");
        JSONArray rule = rules == null ? null : rules.containsKey(entityNum + "/" + permItemId)
                ? rules.getJSONArray(entityNum + "/" + permItemId) : rules.containsKey(entityNum)
                ? rules.getJSONArray(entityNum) : rules.getJSONArray(Store.table(entityNum));
        return rule == null ? null
                : new QFilter(rule.getString(0), rule.getString(1), Store.value("rule", rule.get(2), null));
    }
}
