package kd.sihc.soecadm.business.domain.demeval;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 民主测评人员领域服务
 */
public interface IDemEvalPerDomainService {

    /**
     * 按id查询待测评人员，没有时返回null
     */
    DynamicObject selectDemEvalPerById(Long id);
}
