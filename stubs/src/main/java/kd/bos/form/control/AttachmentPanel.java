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

    /** A file the user uploads (a scenario step): kept for the page as a temporary attachment until it is
     *  bound to a bill. */
    public void upload(String name) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_attachment"));
        row.set("pageid", view.getPageId());
        row.set("attachmentpanel", key);
        row.set("name", name);
        row.set("uid", "temp-" + Store.count("upload"));
        Store.save("bos_attachment", row);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}
