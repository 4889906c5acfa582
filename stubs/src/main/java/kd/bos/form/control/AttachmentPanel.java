// Stand-in for the platform's attachment panel: it shows the bill's stored files, binding prints the
// attachments' names, and uploads and removals reach the upload listeners.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments;
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
        Host.log("attachments " + key + ": "
                + attachments.stream().map(a -> String.valueOf(a.get("name"))).collect(Collectors.joining(", ")));
    }

    /** A file the user uploads (a scenario step, with the file's text if it has one): shown in the panel and
     *  kept for the page as a temporary attachment until it is bound to a bill. */
    public void upload(String name, String content) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_attachment"));
        row.set("pageid", view.getPageId());
        row.set("attachmentpanel", key);
        row.set("name", name);
        row.set("uid", "temp-" + Store.count("upload"));
        row.set("url", "tempfile/download.do?path=/temp/" + name);
        if (content != null) {
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/temp/" + name,
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
        }
        Store.save("bos_attachment", row);
        Map<String, Object> file = new java.util.LinkedHashMap<>(row.values());
        List<Map<String, Object>> all = getAttachmentData();
        all.add(file);
        bindData(all);
        UploadEvent evt = new UploadEvent(this, new Object[]{file});
        uploadListeners.forEach(l -> l.afterUpload(evt));
    }

    /** The files shown: at first those stored for the open bill, as the platform fetches them. */
    public List<Map<String, Object>> getAttachmentData() {
        if (attachments == null) {
            Object pk = view.getModel() == null ? null : view.getModel().getDataEntity().getPkValue();
            attachments = pk == null ? List.of() : AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key);
        }
        return new ArrayList<>(attachments);
    }

    /** Files put into the panel by code, shown until the bill is saved. */
    public void upload(List<Map<String, Object>> files) {
        List<Map<String, Object>> all = getAttachmentData();
        all.addAll(files);
        bindData(all);
    }

    public void remove(Map<String, Object> file) {
        List<Map<String, Object>> all = getAttachmentData();
        all.remove(file);
        bindData(all);
    }

    /** The user removes a shown file by its name (a scenario step). */
    public void remove(String name) {
        Map<String, Object> file = getAttachmentData().stream().filter(a -> name.equals(a.get("name"))).findFirst()
                .orElseThrow();
        remove(file);
        UploadEvent evt = new UploadEvent(this, new Object[]{file});
        uploadListeners.forEach(l -> l.afterRemove(evt));
    }
}
