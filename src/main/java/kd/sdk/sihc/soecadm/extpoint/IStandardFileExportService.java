package kd.sdk.sihc.soecadm.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soebs.common.WordDownParam;

/**
 * 制式文件导出扩展点
 */
public interface IStandardFileExportService {

    /**
     * 补充Word占位符的取值
     *
     * @param bill 单据
     * @param tplKeys 模板中的占位符
     * @param wordTpl Word模板
     * @return 补充的取值
     */
    List<WordDownParam> writeWordDownParam(DynamicObject bill, List<String> tplKeys, DynamicObject wordTpl);
}
