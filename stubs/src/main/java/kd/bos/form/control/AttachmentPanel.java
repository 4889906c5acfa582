// Stand-in for the platform's attachment panel: binding prints the attachments' names.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = List.of();

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
        Host.log("attachments " + key + ": "
                + attachments.stream().map(a -> String.valueOf(a.get("name"))).collect(Collectors.joining(", ")));
    }

    /** A file the user uploads (a scenario step): shown in the panel and kept for the page as a temporary
     *  attachment until it is bound to a bill. */
    public void upload(String name) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_attachment"));
        row.set("pageid", view.getPageId());
        row.set("attachmentpanel", key);
        row.set("name", name);
        row.set("uid", "temp-" + Store.count("upload"));
        row.set("url", "tempfile/download.do?path=/temp/" + name);
        Store.save("bos_attachment", row);
        List<Map<String, Object>> all = new java.util.ArrayList<>(attachments);
        all.add(new java.util.LinkedHashMap<>(row.values()));
        bindData(all);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new java.util.ArrayList<>(attachments);
    }

    /** Files put into the panel by code, shown until the bill is saved. */
    public void upload(List<Map<String, Object>> files) {
        List<Map<String, Object>> all = new java.util.ArrayList<>(attachments);
        all.addAll(files);
        bindData(all);
    }

    public void remove(Map<String, Object> file) {
        List<Map<String, Object>> all = new java.util.ArrayList<>(attachments);
        all.remove(file);
        bindData(all);
    }
}
