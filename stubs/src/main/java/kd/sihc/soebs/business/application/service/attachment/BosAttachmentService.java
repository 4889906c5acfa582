// Stand-in for the other module's attachment registration: a stored Word file is bound to the bill's panel
// under the uid "word" + the bill id, the one the callers remove it by.
package kd.sihc.soebs.business.application.service.attachment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class BosAttachmentService {
    public void saveAttachmentInfo(String filePath, String entityId, String pkId, String fileName, String fileSize,
            String attachKey, String description, int count) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", "word" + pkId);
        attachment.put("name", fileName);
        attachment.put("url", filePath);
        attachment.put("size", Long.valueOf(fileSize));
        attachment.put("description", description);
        AttachmentServiceHelper.upload(entityId, Long.valueOf(pkId), attachKey, List.of(attachment));
    }
}
