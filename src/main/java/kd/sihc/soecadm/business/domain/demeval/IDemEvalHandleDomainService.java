package kd.sihc.soecadm.business.domain.demeval;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

/**
 * 民主测评处理领域服务
 */
public interface IDemEvalHandleDomainService {

    /**
     * 匿名账号配置
     */
    ResponseDTO<DynamicObject> getAnonConfig();

    /**
     * 按规则生成匿名账号，每个账号含 account、accountPwd
     */
    ResponseDTO<List<Map<String, Object>>> generateAnonAccount(Map<String, Object> params);
}
