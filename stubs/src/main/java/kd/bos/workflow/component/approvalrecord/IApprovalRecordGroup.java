// Stand-in for the platform's group of approval records: one approval node, its approvers' opinions.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getActivityName();

    List<String> getOpinions();
}
