/*
 * Loads people waiting for a dispatch document, either by their own ids or by the registration
 * they came from.
 */
package kd.sihc.soecadm.business.queryservice.disp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 待发文人员查询服务
 */
public class WaitDispQueryService {

    private static final HRBaseServiceHelper WAIT_DISP_HELPER = new HRBaseServiceHelper("soecadm_waitdisp");

    /**
     * 按id查询待发文人员
     */
    public DynamicObject[] queryByIds(List<Long> ids) {
        return WAIT_DISP_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 查询任免登记下的待发文人员
     */
    public DynamicObject[] queryByAppRemRegId(Long appRemRegId) {
        // Matches appremregid exactly, so the waiting rows of one registration come back together.
        return WAIT_DISP_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
    }
}
