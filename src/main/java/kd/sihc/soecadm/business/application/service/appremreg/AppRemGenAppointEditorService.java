/*
 * Builds one appointment approval form person per registration, keeping the order of the input
 * array. For each registration genPersonList decides whether it refers to an internal employee. If
 * so, the HR person record supplies the shared fields, the resume and the extra fields copied by
 * setRealTimeValues; if not, the registration's own fields are used. The current,
 * proposed-appointment and proposed-removal posts come from three entry collections on the
 * registration, formatted by posts.
 */
package kd.sihc.soecadm.business.application.service.appremreg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

/**
 * 任免审批表：按任免登记生成人员
 */
public class AppRemGenAppointEditorService {

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    /**
     * 每条任免登记一个人员：在册人员取人员信息（外部人员取登记上的信息）及其实时信息，现任取现任职务分录，拟任、拟免取拟任、拟免分录
     */
    public List<Person> genPersonList(DynamicObject[] appRemRegs) {
        List<Person> persons = new ArrayList<>(appRemRegs.length);
        for (DynamicObject appRemReg : appRemRegs) {
            // A registration without an employee is treated as external, and no person is loaded.
            DynamicObject hrPerson = appRemReg.getDynamicObject("employee") == null ? null
                : PERSON_HELPER.loadSingle(appRemReg.getLong("employee.person.id"));
            // source is where the shared fields such as gender, nation and idcard are read, so
            // both entities must carry those field names.
            DynamicObject source = hrPerson == null ? appRemReg : hrPerson;
            Person person = new Person();
            person.setBillId(appRemReg.getLong("id"));
            // External people get person id 0.
            person.setPersonId(hrPerson == null ? 0L : hrPerson.getLong("id"));
            // The name field depends on the source: outpername on the registration, name on the
            // person.
            person.setXingMing(source.getString(hrPerson == null ? "outpername" : "name"));
            person.setXingBie(source.getString("gender.name"));
            // External people take the birth date from birthyear.
            Date birthday = source.getDate(hrPerson == null ? "birthyear" : "birthday");
            // The yyyyMM pattern gives six digits, year then month, and a missing date gives an
            // empty string. A new formatter is made each time because SimpleDateFormat is not
            // thread-safe.
            person.setChuShengNianYue(birthday == null ? "" : new SimpleDateFormat("yyyyMM").format(birthday));
            person.setMinZu(source.getString("nation.name"));
            person.setShenFenZheng(source.getString("idcard"));
            // Prefixes i, a and r select the current, proposed-appointment and proposed-removal
            // entries.
            person.setXianRenZhiWu(posts(appRemReg, "i"));
            person.setNiRenZhiWu(posts(appRemReg, "a"));
            person.setNiMianZhiWu(posts(appRemReg, "r"));
            // Only internal people have a resume.
            person.setJianLi(hrPerson == null ? "" : hrPerson.getString("resume"));
            // For external people the remaining fields stay unset.
            if (hrPerson != null) {
                setRealTimeValues(person, hrPerson);
            }
            persons.add(person);
        }
        return persons;
    }

    /**
     * 人员的其他实时信息，取人员上与任免审批表记录同名的字段
     */
    private static void setRealTimeValues(Person person, DynamicObject hrPerson) {
        // Each string is copied as stored on the person; nothing is formatted or translated.
        person.setJiGuan(hrPerson.getString("nativeplace"));
        person.setChuShengDi(hrPerson.getString("birthplace"));
        person.setCanJiaGongZuoShiJian(hrPerson.getString("workdate"));
        person.setJianKangZhuangKuang(hrPerson.getString("heacondition"));
        person.setZhuanYeJiShuZhiWu(hrPerson.getString("proprofession"));
        person.setShuXiZhuanYeYouHeZhuanChang(hrPerson.getString("specialty"));
        person.setQuanRiZhiJiaoYu_XueLi(hrPerson.getString("fulltimedu"));
        person.setQuanRiZhiJiaoYu_XueWei(hrPerson.getString("fulltimedegr"));
        person.setQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(hrPerson.getString("fullschooledu"));
        person.setQuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi(hrPerson.getString("fullschooldegr"));
        person.setZaiZhiJiaoYu_XueLi(hrPerson.getString("inserviceedu"));
        person.setZaiZhiJiaoYu_XueWei(hrPerson.getString("inserviceedr"));
        person.setZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(hrPerson.getString("inschooledu"));
        person.setZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi(hrPerson.getString("inschooledr"));
        person.setJiangChengQingKuang(hrPerson.getString("rewandpun"));
        person.setNianDuKaoHeJieGuo(hrPerson.getString("assreasons"));
    }

    /**
     * 分录每行：组织名称加岗位（标准岗位、职位）名称，以“，”相连
     */
    private static String posts(DynamicObject appRemReg, String prefix) {
        // For each entry row, the org name is followed directly by the first non-empty name among
        // position, standard position and job, checked in that order; a row with none gets the org
        // name alone. Rows are joined with a full-width comma, so rows (A, Manager) and (B,
        // Director) give AManager，BDirector.
        return appRemReg.getDynamicObjectCollection(prefix + "entryentity").stream()
            .map(row -> row.getString(prefix + "org.name") + Stream.of("position", "stposition", "job")
                .map(post -> row.getString(prefix + post + ".name")).filter(StringUtils::isNotEmpty).findFirst().orElse(""))
            .collect(Collectors.joining("，"));
    }
}
