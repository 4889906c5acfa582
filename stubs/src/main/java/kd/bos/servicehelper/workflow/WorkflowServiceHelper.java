// Stand-in for the platform's workflow service: approval records are rows of "wf_approvalrecord" (businesskey,
// activityname, opinion), grouped by node in their order; the flow chart is the platform's chart form.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class WorkflowServiceHelper {
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        Map<String, List<String>> nodes = new LinkedHashMap<>();
        for (DynamicObject row : Store.find("wf_approvalrecord", new QFilter("businesskey", "=", businessKey))) {
            nodes.computeIfAbsent(row.getString("activityname"), k -> new ArrayList<>()).add(row.getString("opinion"));
        }
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        nodes.forEach((name, opinions) -> groups.add(new IApprovalRecordGroup() {
            @Override
            public String getActivityName() {
                return name;
            }

            @Override
            public List<String> getOpinions() {
                return opinions;
            }
        }));
        return groups;
    }

    public static void viewFlowchart(String pageId, Object businessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_flowchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("businesskey", businessKey);
        Host.view(pageId).showForm(parameter);
    }
}
