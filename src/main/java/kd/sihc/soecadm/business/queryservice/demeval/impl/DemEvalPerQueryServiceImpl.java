/*
 * Reads evaluation person records in three ways: by registration, by a list of ids, or by reading
 * a reference off a given row.
 */
package kd.sihc.soecadm.business.queryservice.demeval.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;

/**
 * 民主测评人员查询服务
 */
public class DemEvalPerQueryServiceImpl implements IDemEvalPerQueryService {

    private static final HRBaseServiceHelper DEMEVAL_PER_HELPER = new HRBaseServiceHelper("soecadm_demevalper");

    /**
     * 任免登记对应的、已发起测评（demevalid）的测评人员，没有时返回null
     */
    public DynamicObject getDemEvalPerByAppRemRegId(Long appRemRegId) {
        // demevalid > 0 leaves out rows whose demevalid is 0 or less.
        return DEMEVAL_PER_HELPER.loadDynamicObject(new QFilter("appremregid", "=", appRemRegId).and("demevalid", ">", 0L));
    }

    @Override
    public List<DynamicObject> getDemEvalPerByIdList(List<Long> ids) {
        // Arrays.asList gives a fixed-size list backed by the loaded array, so callers can't add
        // or remove elements.
        return Arrays.asList(DEMEVAL_PER_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)}));
    }

    @Override
    public Long getDepEmpIdByAppRemPer(DynamicObject appRemPer) {
        return appRemPer.getLong("depemp.id");
    }
}
