/*
 * Finds the dispatch batches linked to appointment registrations through the waiting-dispatch
 * rows, and loads batches by id.
 */
package kd.sihc.soecadm.business.domain.disp.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 发文批次领域服务
 */
public class DispBatchDomainService {

    /**
     * 任免登记所在的发文批次（待发文中有批次的）
     */
    public List<Long> queryDispBatchIdsByAppRemRegIds(List<Long> appRemRegIds) {
        // A batch id of 0 marks a waiting row with no batch, so it is dropped. distinct keeps each
        // batch once when several registrations share it.
        return Arrays.stream(new HRBaseServiceHelper("soecadm_waitdisp").query("dispbatchid",
                new QFilter[]{new QFilter("appremregid", "in", appRemRegIds)}))
            .map(wait -> wait.getLong("dispbatchid")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }

    /**
     * 发文批次
     */
    public DynamicObject[] queryDispBatchByIds(List<Long> ids) {
        return new HRBaseServiceHelper("soecadm_dispbatch").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
