// Stand-in for the other module's approval form helper: an approval form record ("soebs_appediform") becomes
// a Person, each record field giving the .lrmx value beside it in RECORD_FIELDS.
package kd.sihc.soebs.business.domain.appointeditor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

public class AppointEdiFormHelper {
    /** Record field, Person field. */
    private static final String[][] RECORD_FIELDS = {{"username", "XingMing"}, {"gender", "XingBie"},
        {"birthdate", "ChuShengNianYue"}, {"nation", "MinZu"}, {"nativeplace", "JiGuan"}, {"birthplace", "ChuShengDi"},
        {"workdate", "CanJiaGongZuoShiJian"}, {"heacondition", "JianKangZhuangKuang"},
        {"proprofession", "ZhuanYeJiShuZhiWu"}, {"specialty", "ShuXiZhuanYeYouHeZhuanChang"},
        {"fulltimedu", "QuanRiZhiJiaoYu_XueLi"}, {"fulltimedegr", "QuanRiZhiJiaoYu_XueWei"},
        {"fullschooledu", "QuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi"}, {"fullschooldegr", "QuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi"},
        {"inserviceedu", "ZaiZhiJiaoYu_XueLi"}, {"inserviceedr", "ZaiZhiJiaoYu_XueWei"},
        {"inschooledu", "ZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi"}, {"inschooledr", "ZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi"},
        {"curposition", "XianRenZhiWu"}, {"proposedposition", "NiRenZhiWu"}, {"proposedremoval", "NiMianZhiWu"},
        {"resume", "JianLi"}, {"rewandpun", "JiangChengQingKuang"}, {"assreasons", "NianDuKaoHeJieGuo"},
        {"idcard", "ShenFenZheng"}};

    public static List<Person> genPersonObjectByDyn(List<DynamicObject> records, String type) {
        List<Person> persons = new ArrayList<>();
        for (DynamicObject record : records) {
            Person person = new Person();
            person.setBillId(record.getLong("billid"));
            person.setPersonId(record.getLong("personid"));
            for (String[] field : RECORD_FIELDS) {
                person.value(field[1], record.getString(field[0]));
            }
            persons.add(person);
        }
        return persons;
    }
}
