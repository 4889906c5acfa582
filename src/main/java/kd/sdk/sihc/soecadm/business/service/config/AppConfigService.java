/*
 * Reads the appointment reminder rule from the enabled application configuration record.
 */
package kd.sdk.sihc.soecadm.business.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 应用配置
 */
public class AppConfigService {

    private static final HRBaseServiceHelper APP_CONFIG_HELPER = new HRBaseServiceHelper("soecadm_appconfig");

    /**
     * 任职提醒规则："1" 选人时实时提醒，"2" 打开已保存单据时按单据的提醒数据提醒；没有配置时为空
     */
    public String getOrgProcessRule() {
        DynamicObject config = APP_CONFIG_HELPER.loadDynamicObject(new QFilter("enable", "=", "1"));
        // With no enabled record the method returns the empty string, which matches neither rule
        // value.
        return config == null ? "" : config.getString("orgprocessrule");
    }
}
