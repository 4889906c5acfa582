package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员领域服务
 */
public class PersonDomainService {

    private static final HRBaseServiceHelper STD_POSITION_HELPER = new HRBaseServiceHelper("hbpm_stposition");

    private PersonDomainService() {
    }

    /**
     * 组织可用的标准岗位（boid）
     */
    public static List<Long> getStandardPositionIds(long orgId) {
        return Arrays.stream(STD_POSITION_HELPER.query("boid", new QFilter[]{new QFilter("adminorg", "=", orgId)}))
                .map(position -> position.getLong("boid")).collect(Collectors.toList());
    }
}
