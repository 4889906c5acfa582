package kd.sihc.soecadm.business.domain.demeval;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 民主测评领域服务
 */
public interface IDemEvalDomainService {

    /**
     * 按id查询民主测评，没有时返回null
     */
    DynamicObject selectDemEvalById(Long id);
}
