// Stand-in for the platform's attachment service: attachments are rows of "bos_attachment" in the host's store
// (formid, pkid, attachmentpanel, uid, name, url, size), given by the scenario or uploaded while it runs; each
// upload to a bill is a new row.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return Store.find(ENTITY, new QFilter("formid", "=", formId), new QFilter("pkid", "=", pkId),
                new QFilter("attachmentpanel", "=", attachKey)).stream()
                .map(AttachmentServiceHelper::withUrl).collect(Collectors.toList());
    }

    /** A stored attachment as the platform hands it out: its url a download address of its stored path. */
    private static Map<String, Object> withUrl(DynamicObject row) {
        Map<String, Object> attachment = new LinkedHashMap<>(row.values());
        Object url = attachment.get("url");
        if (url != null && !url.toString().contains("download.do?path=")) {
            attachment.put("url", "attachment/download.do?path=" + url);
        }
        return attachment;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean temp) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** Binds uploaded files to a panel of a bill: each map holds uid, name, url and size. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
            row.set("formid", formId);
            row.set("pkid", pkId);
            row.set("attachmentpanel", attachKey);
            attachment.forEach(row::set);
            row.set("id", 0L);
            Store.save(ENTITY, row);
        }
    }

    /** A one-time download address of a stored file. */
    public static String genCustomAttachUrl(kd.bos.attachment.DisposableUrlParam param) {
        return "attachment/download.do?entity=" + param.getEntityNum() + "&path=" + param.getPath();
    }

    public static void remove(String formId, Object pkId, Object uid) {
        Store.delete(ENTITY, new QFilter("formid", "=", formId), new QFilter("pkid", "=", pkId),
                new QFilter("uid", "=", uid));
    }

    public static void remove(String formId, Object pkId) {
        Store.delete(ENTITY, new QFilter("formid", "=", formId), new QFilter("pkid", "=", pkId));
    }
}
