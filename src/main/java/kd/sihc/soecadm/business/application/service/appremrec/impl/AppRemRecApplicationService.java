/*
 * Queries a single appointment record using fields chosen by the caller and one filter.
 */
package kd.sihc.soecadm.business.application.service.appremrec.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 干部选拔任用工作纪实应用服务
 */
public class AppRemRecApplicationService {

    private static final HRBaseServiceHelper APPREM_REC_HELPER = new HRBaseServiceHelper("soecadm_appremrec");

    /**
     * 满足条件的一张纪实，没有时为null
     */
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        // The filter is wrapped in a one-element array, and only the listed properties are
        // selected.
        return APPREM_REC_HELPER.queryOne(selectProperties, new QFilter[]{filter});
    }
}
