/*
 * Static reads of an entity's print templates. They return one template id by its code, all
 * templates with their ids and codes, and a preview address for one template over a list of bills.
 */
package kd.sihc.soecadm.business.application.external;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打印模板外部服务：实体的打印模板（bos_printtemplate：number 为模板标识，entity 为实体）
 */
public class PrintTemplateExternalService {

    private static final HRBaseServiceHelper PRINT_TPL_HELPER = new HRBaseServiceHelper("bos_printtemplate");

    private PrintTemplateExternalService() {
    }

    /**
     * 模板标识对应的打印模板id，没有时为null
     */
    public static Object getIdByTemplateId(String entityNumber, String templateId) {
        // Only the id is selected, and both entity and code must match.
        DynamicObject template = PRINT_TPL_HELPER.queryOne("id", new QFilter[]{new QFilter("entity", "=", entityNumber),
            new QFilter("number", "=", templateId)});
        // getPkValue returns an Object, so the caller receives the key in its stored type.
        return template == null ? null : template.getPkValue();
    }

    /**
     * 实体的打印模板：id 与模板标识 metaId
     */
    public static List<Map<String, Object>> getEntityPrintTemplate(String entityNumber) {
        // Each template becomes a map in which number is renamed to metaId, so callers read the
        // code under that key.
        return Arrays.stream(PRINT_TPL_HELPER.query("id,number", new QFilter[]{new QFilter("entity", "=", entityNumber)}))
            .map(template -> {
                // Each map is new and mutable.
                Map<String, Object> entry = new HashMap<>(4);
                entry.put("id", template.getLong("id"));
                entry.put("metaId", template.getString("number"));
                return entry;
            }).collect(Collectors.toList());
    }

    /**
     * 按模板预览这些单据的地址
     */
    public static String getDownloadUrl(String templateId, List<Long> pkIds) {
        // Ids are joined with commas. Example: template T with ids [5, 7] ends in
        // template=T&pks=5,7, and an empty list leaves pks empty.
        return "print/preview.do?template=" + templateId + "&pks="
            + pkIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
