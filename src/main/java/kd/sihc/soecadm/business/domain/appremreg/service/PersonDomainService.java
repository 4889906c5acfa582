/*
 * Looks up standard positions by admin org, and an employee by number and start date, through two
 * shared entity helpers.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员领域服务
 */
public class PersonDomainService {

    /**
     * This helper is shared by both standard position lookups.
     */
    private static final HRBaseServiceHelper STD_POSITION_HELPER = new HRBaseServiceHelper("hbpm_stposition");

    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 这些行政组织可用的标准岗位
     */
    public static List<Long> getStandardPositionIdsByAdminOrgs(List<Long> adminOrgIds) {
        // Returns the id of each standard position whose adminorg is in the list.
        return Arrays.stream(STD_POSITION_HELPER.query("id", new QFilter[]{new QFilter("adminorg", "in", adminOrgIds)}))
                .map(position -> position.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 工号与用工开始日期对应的员工，没有时为null
     */
    public DynamicObject queryEmployee(String empNumber, Date startDate) {
        // Both empnumber and startdate must equal the given values.
        return EMPLOYEE_HELPER.loadDynamicObject(new QFilter[]{new QFilter("empnumber", "=", empNumber),
                new QFilter("startdate", "=", startDate)});
    }

    /**
     * 组织可用的标准岗位（boid）
     */
    public static List<Long> getStandardPositionIds(long orgId) {
        // Unlike getStandardPositionIdsByAdminOrgs, this method returns boid rather than id, and
        // for a single org.
        return Arrays.stream(STD_POSITION_HELPER.query("boid", new QFilter[]{new QFilter("adminorg", "=", orgId)}))
                .map(position -> position.getLong("boid")).collect(Collectors.toList());
    }
}
