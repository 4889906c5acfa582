/*
 * Loads any entity's rows by filters and saves rows one at a time, creating a helper for the
 * entity number on each call.
 */
package kd.sihc.soecadm.business.domain.repository.common;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 通用数据仓储
 */
public class CommonRepository {

    private CommonRepository() {
    }

    public static List<DynamicObject> selectByFilter(QFilter[] filters, String entityNumber) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove items.
        return Arrays.asList(new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters));
    }

    public static void update(DynamicObject[] objects, String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        Arrays.stream(objects).forEach(helper::saveOne);
    }
}
