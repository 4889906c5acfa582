package kd.sihc.soecadm.business.queryservice.demeval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 民主测评人员查询服务
 */
public interface IDemEvalPerQueryService {

    /**
     * 按id查询待测评人员
     */
    List<DynamicObject> getDemEvalPerByIdList(List<Long> ids);

    /**
     * 内部任免人员对应的任职经历id
     */
    Long getDepEmpIdByAppRemPer(DynamicObject appRemPer);
}
