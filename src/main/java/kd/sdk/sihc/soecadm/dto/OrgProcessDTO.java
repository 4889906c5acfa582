/*
 * Immutable holder of one employee's reminder, made of the employee id, the process name and its
 * description. All three values are fixed in the constructor and exposed only through getters.
 */
package kd.sdk.sihc.soecadm.dto;

/**
 * 组织流程（任职提醒）
 */
public class OrgProcessDTO {

    private final Long employeeId;

    private final String processName;

    private final String description;

    public OrgProcessDTO(Long employeeId, String processName, String description) {
        this.employeeId = employeeId;
        this.processName = processName;
        this.description = description;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public String getProcessName() {
        return processName;
    }

    public String getDescription() {
        return description;
    }
}
