/*
 * Default export extension that adds no placeholder values, so Word templates are filled only from
 * values gathered elsewhere.
 */
package kd.sdk.sihc.soecadm.extpoint.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sdk.sihc.soecadm.extpoint.IStandardFileExportService;

/**
 * 制式文件导出扩展点的默认实现：不补充取值
 */
public class StandardFileExportService implements IStandardFileExportService {

    @Override
    public List<WordDownParam> writeWordDownParam(DynamicObject bill, List<String> tplKeys, DynamicObject wordTpl) {
        // Returns an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }
}
