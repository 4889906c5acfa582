/*
 * Looks up people outside the organization and checks whether a name and phone pair belongs to
 * someone inside it. External people come from one entity, and internal people come from the HR
 * person entity.
 */
package kd.sihc.soecadm.business.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外部任免人员服务
 */
public class AppRemPersonExternalService {

    private static final HRBaseServiceHelper OUT_PERSON_HELPER = new HRBaseServiceHelper("soecs_appremperson");

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    /**
     * 外部人员，没有时为null
     */
    public DynamicObject queryOne(Long id) {
        return OUT_PERSON_HELPER.loadSingle(id);
    }

    /**
     * 姓名加手机号：左为是否为组织内人员，右为已有的外部人员（没有时为null）
     */
    public Pair<Boolean, DynamicObject> queryWithIsExistInnerPerson(String name, String telephone) {
        // Internal people are matched on the phone field, while external people are matched on
        // telephone. Both lookups always run, so the caller sees both results even when the first
        // one finds a match.
        boolean inner = PERSON_HELPER.loadDynamicObject(new QFilter("name", "=", name).and("phone", "=", telephone)) != null;
        DynamicObject outPerson = OUT_PERSON_HELPER.loadDynamicObject(new QFilter("name", "=", name).and("telephone", "=", telephone));
        return Pair.of(inner, outPerson);
    }

    /**
     * 身份证号对应的外部人员，没有时为null
     */
    public DynamicObject queryOneWithIdCard(String idCard) {
        // Requires an exact match on the id card number.
        return OUT_PERSON_HELPER.loadDynamicObject(new QFilter("idcard", "=", idCard));
    }
}
