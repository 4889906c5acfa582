/*
 * Finds the in-progress org processes of employees and turns them into reminder text.
 * getOrgProcessWithEmployees groups the loaded rows per employee, and getOrgProcessDTOs converts
 * one group's rows into DTOs. getOrgProcessDetail then joins the DTOs, or saved reminder rows,
 * into one sentence.
 */
package kd.sihc.soecadm.business.domain.process;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.dto.OrgProcessDTO;

/**
 * 组织流程（任职提醒）处理：人员正在进行中的组织流程
 */
public class OrgProcessHandleDomainService {

    private static final HRBaseServiceHelper ORG_PROCESS_HELPER = new HRBaseServiceHelper("soecadm_orgprocess");

    /**
     * 人员正在进行中的组织流程，按人员分组
     */
    public Map<Long, Object> getOrgProcessWithEmployees(List<Long> employeeIds) {
        // Only rows with processstatus 1 are loaded.
        DynamicObject[] processes = ORG_PROCESS_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("employee", "in", employeeIds), new QFilter("processstatus", "=", "1")});
        // Each value is the list of that employee's rows; employees with no process have no key.
        return new HashMap<>(Arrays.stream(processes).collect(Collectors.groupingBy(p -> p.getLong("employee.id"))));
    }

    public List<OrgProcessDTO> getOrgProcessDTOs(List<?> processes) {
        // Each element must be a DynamicObject, such as a value list from
        // getOrgProcessWithEmployees, or the cast fails.
        return processes.stream().map(p -> (DynamicObject) p)
                .map(p -> new OrgProcessDTO(p.getLong("employee.id"), p.getString("processname"), p.getString("description")))
                .collect(Collectors.toList());
    }

    /**
     * 提醒文字：每个流程一句，“流程：说明”，以“；”分隔
     */
    public String getOrgProcessDetail(List<OrgProcessDTO> processes) {
        // Two processes give "A：x；B：y", and an empty list gives an empty string.
        return processes.stream().map(p -> p.getProcessName() + "：" + p.getDescription()).collect(Collectors.joining("；"));
    }

    /**
     * 单据保存的提醒数据的提醒文字
     */
    public String getOrgProcessDetail(DynamicObject[] orgProcessDatas) {
        return getOrgProcessDetail(Arrays.stream(orgProcessDatas)
                .map(d -> new OrgProcessDTO(d.getLong("employee.id"), d.getString("processname"), d.getString("description")))
                .collect(Collectors.toList()));
    }
}
