/*
 * Loads dispatch batches in two forms: whole records by one id or a list of ids, or a lighter
 * record carrying only the number and template.
 */
package kd.sihc.soecadm.business.queryservice.disp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 派遣批次查询服务
 */
public class DispBatchQueryService {

    private static final HRBaseServiceHelper DISP_BATCH_HELPER = new HRBaseServiceHelper("soecadm_dispbatch");

    /**
     * 按id查询派遣批次，没有时返回null
     */
    public DynamicObject queryDispBatchById(Long id) {
        return DISP_BATCH_HELPER.loadSingle(id);
    }

    /**
     * 按id查询派遣批次
     */
    public DynamicObject[] queryDispBatchByIds(List<Long> ids) {
        return DISP_BATCH_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按id查询派遣批次的基本信息（单号、模板），没有时返回null
     */
    public DynamicObject queryDispBaseInfoBatchById(Long id) {
        // queryOne selects only id, billno and dispbattemplate, so only these three properties are
        // meant to be read from the result.
        return DISP_BATCH_HELPER.queryOne("id,billno,dispbattemplate", new QFilter[]{new QFilter("id", "=", id)});
    }
}
