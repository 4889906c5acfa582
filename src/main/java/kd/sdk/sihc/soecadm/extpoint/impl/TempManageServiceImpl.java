/*
 * Default template parameter extension that hands back the map it receives, unchanged.
 */
package kd.sdk.sihc.soecadm.extpoint.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soecadm.extpoint.ITempManageService;

/**
 * 发文模板参数扩展点的默认实现：参数不变
 */
public class TempManageServiceImpl implements ITempManageService {

    @Override
    public Map<String, Object> changeBizParam(Map<String, Object> bizParam, DynamicObject bill) {
        // Returns the same instance, not a copy.
        return bizParam;
    }
}
