package kd.sdk.sihc.soecadm.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发文模板参数扩展点
 */
public interface ITempManageService {

    /**
     * 替换或补充发文模板预览与Word的参数
     *
     * @param bizParam 已组装的参数
     * @param bill 拟发文申请单
     * @return 参数
     */
    Map<String, Object> changeBizParam(Map<String, Object> bizParam, DynamicObject bill);
}
