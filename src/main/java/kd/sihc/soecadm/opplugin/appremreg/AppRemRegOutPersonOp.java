/*
 * At the start of the operation transaction, finds or creates each registration's person record in
 * soecs_appremperson and points appremper at it. External bills (persource "1") are matched by
 * name and telephone; internal bills are matched by person id with type "0". In both cases a
 * record is created when nothing matches, refreshed from the bill or employee, and saved before
 * the bill links to it.
 */
package kd.sihc.soecadm.opplugin.appremreg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免登记保存、提交：外部人员的信息存到外部人员档案（没有时新建），单据引用该档案，档案id通过操作参数 outsiders 交给表单；
 * 内部人员的单据引用其人员档案（类型 "0"，没有时按员工新建）
 */
public class AppRemRegOutPersonOp extends AbstractOperationServicePlugIn {

    private static final String[] OUT_PERSON_FIELDS = {"idcard", "telephone", "comname", "gender", "birthyear", "age",
        "nation", "higedu"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper outPersonHelper = new HRBaseServiceHelper("soecs_appremperson");
        for (DynamicObject bill : e.getDataEntities()) {
            // Internal bills without an employee are left unchanged.
            if (!"1".equals(bill.getString("persource"))) {
                DynamicObject employee = bill.getDynamicObject("employee");
                if (employee != null) {
                    bill.set("appremper", innerPerson(outPersonHelper, employee, bill.getDynamicObject("depemp")));
                }
                continue;
            }
            // Name plus telephone is the match key, so a changed telephone creates a new record
            // instead of updating the old one.
            DynamicObject outPerson = outPersonHelper.loadDynamicObject(new QFilter("name", "=", bill.getString("outpername"))
                    .and("telephone", "=", bill.getString("telephone")));
            if (outPerson == null) {
                outPerson = new DynamicObject(new DynamicObjectType("soecs_appremperson"));
            }
            outPerson.set("name", bill.getString("outpername"));
            for (String field : OUT_PERSON_FIELDS) {
                outPerson.set(field, bill.get(field));
            }
            Object id = outPersonHelper.saveOne(outPerson);
            bill.set("appremper", outPerson);
            // Each external bill sets this variable again, so a batch with several of them ends
            // holding the last saved id.
            getOption().setVariableValue("outsiders", String.valueOf(id));
        }
    }

    private static DynamicObject innerPerson(HRBaseServiceHelper helper, DynamicObject employee, DynamicObject depEmp) {
        long personId = employee.getLong("person.id");
        DynamicObject innerPerson = helper.loadDynamicObject(new QFilter("type", "=", "0").and("person.id", "=", personId));
        if (innerPerson == null) {
            innerPerson = new DynamicObject(new DynamicObjectType("soecs_appremperson"));
            innerPerson.set("type", "0");
        }
        innerPerson.set("name", employee.getString("name"));
        // The person is loaded by id on every call, even when the record already existed.
        innerPerson.set("person", new HRBaseServiceHelper("hrpi_person").loadSingle(personId));
        innerPerson.set("depemp", depEmp);
        helper.saveOne(innerPerson);
        return innerPerson;
    }
}
