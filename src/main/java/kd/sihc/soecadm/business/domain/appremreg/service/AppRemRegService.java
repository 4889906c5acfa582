/*
 * Chooses the affairs type for an appointment registration from the affairs rules and checks
 * whether a registration has finished taking effect. A rule condition left blank matches any bill
 * value.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 任免登记服务
 */
public class AppRemRegService {

    private static final HRBaseServiceHelper AFFAIRS_RULE_HELPER = new HRBaseServiceHelper("soecadm_affairsrule");

    /**
     * 事务类型：按任免类型、是否人才库人员、岗位变动类型与组织匹配的事务规则（规则中为空的条件不限），没有匹配时为空
     */
    public String getAppRemRegAffairstype(DynamicObject bill) {
        // Rules are tried in load order and the first full match wins; no match returns an empty
        // string, not null.
        for (DynamicObject rule : AFFAIRS_RULE_HELPER.loadDynamicObjectArray(null)) {
            if (matches(rule, bill, "appremtype") && matches(rule, bill, "isacrpersonnel")
                    && matches(rule, bill, "positionchangetype")
                    && (rule.getLong("org.id") == 0L || rule.getLong("org.id") == bill.getLong("org.id"))) {
                return rule.getString("affairstype");
            }
        }
        return "";
    }

    /**
     * 任免登记是否已任免完成（生效状态为已生效或已失效）
     */
    public boolean getAppRemIsComTer(Long appRemId) {
        DynamicObject bill = new HRBaseServiceHelper("soecadm_appremreg").loadSingle(appRemId);
        // A missing registration counts as not completed.
        return bill != null && ("1".equals(bill.getString("validstatus")) || "2".equals(bill.getString("validstatus")));
    }

    private static boolean matches(DynamicObject rule, DynamicObject bill, String field) {
        return HRStringUtils.isEmpty(rule.getString(field)) || HRStringUtils.equals(rule.getString(field), bill.getString(field));
    }
}
