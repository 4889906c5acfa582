/*
 * Validates the external evaluator rows of a democratic evaluation form. It walks the rows in
 * order and collects one localized message per problem instead of stopping at the first one.
 */
package kd.sihc.soecadm.business.formservice.demeval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 民主测评表单服务
 */
public class DemEvalService {

    /**
     * 校验外部评价者：姓名、手机号必填，手机号为11位数字，姓名加手机号不能重复
     *
     * @return 问题，一行一个（\r\n分隔）；没有问题时为空
     */
    public String checkOutPersons(DynamicObjectCollection extEvaluatorEntity) {
        List<String> problems = new ArrayList<>();
        // Keys are name and telephone joined directly. The first row with a key is accepted, and
        // only later rows with the same key are reported.
        Set<String> persons = new HashSet<>();
        for (int i = 0; i < extEvaluatorEntity.size(); i++) {
            DynamicObject person = extEvaluatorEntity.get(i);
            String name = person.getString("name");
            String telephone = person.getString("telephone");
            // Messages use 1-based row numbers, so the first entry row is reported as row 1.
            int row = i + 1;
            if (HRStringUtils.isEmpty(name)) {
                problems.add(ResManager.loadKDString("第%s行：请填写“姓名”。", "DemEvalService_0", "sihc-soecadm-business", row));
            }
            if (HRStringUtils.isEmpty(telephone)) {
                problems.add(ResManager.loadKDString("第%s行：请填写“手机号码”。", "DemEvalService_1", "sihc-soecadm-business", row));
            } else if (!telephone.matches("\\d{11}")) {
                problems.add(ResManager.loadKDString("第%s行：“手机号码”格式不正确。", "DemEvalService_2", "sihc-soecadm-business", row));
            }
            // Runs only when both values are present, and it also counts rows whose telephone
            // failed the format check.
            if (HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(telephone) && !persons.add(name + telephone)) {
                problems.add(ResManager.loadKDString("第%s行：外部评价者重复。", "DemEvalService_3", "sihc-soecadm-business", row));
            }
        }
        return String.join("\r\n", problems);
    }
}
