package kd.sihc.soecadm.business.queryservice.demeval;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 民主测评查询服务
 */
public interface IDemEvalQueryService {

    /**
     * 按id查询，没有时返回null
     */
    DynamicObject getDemEvalById(Long id);

    /**
     * 待测评人员所在的民主测评，没有时返回null
     */
    DynamicObject getDemEvalByPerId(Long demEvalPerId);

    /**
     * 测评任务对应的民主测评，没有时返回null
     */
    DynamicObject getDemEvalByEvalTaskId(Long evalTaskId);
}
