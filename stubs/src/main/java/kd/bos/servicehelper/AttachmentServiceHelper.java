// Stand-in for the platform's attachment service: attachments are rows of "bos_attachment" in the host's store
// (formid, pkid, attachmentpanel, name, url, size), given by the scenario or uploaded while it runs.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return Store.find("bos_attachment", new QFilter("formid", "=", formId), new QFilter("pkid", "=", pkId),
                new QFilter("attachmentpanel", "=", attachKey)).stream()
                .map(r -> (Map<String, Object>) new LinkedHashMap<>(r.values())).collect(Collectors.toList());
    }
}
