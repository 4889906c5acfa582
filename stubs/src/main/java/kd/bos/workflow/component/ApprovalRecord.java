// Stand-in for the platform's approval record control: the records it shows are printed.
package kd.bos.workflow.component;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    public void setArData(List<IApprovalRecordGroup> groups) {
        Host.log("approval records " + key + ": " + groups.stream()
                .map(g -> g.getActivityName() + " " + g.getOpinions()).collect(Collectors.joining("; ")));
    }
}
