// Stand-in for the other module's approval form records: the "soebs_appediform" rows that pass, as Persons.
package kd.sihc.soebs.business.application.service.appedirecord;

import java.util.List;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;
import kd.sihc.soebs.business.domain.appointeditor.AppointEdiFormHelper;

public class AppEdiRecordApplication {
    public List<Person> getPersonFromAppEdiRecord(QFilter filter) {
        return AppointEdiFormHelper.genPersonObjectByDyn(Store.find("soebs_appediform", filter), "3");
    }
}
