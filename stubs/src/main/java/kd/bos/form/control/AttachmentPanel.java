// Stand-in for the platform's attachment panel: binding prints the attachments' names.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = List.of();

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
        Host.log("attachments " + key + ": "
                + attachments.stream().map(a -> String.valueOf(a.get("name"))).collect(Collectors.joining(", ")));
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}
