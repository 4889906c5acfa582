// Stand-in for the HR platform's data helper of one entity: reads and writes the host runner's store.
package kd.hr.hbp.business.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.find(entityName, new QFilter("id", "=", pk)).stream().findFirst().orElse(null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return Store.find(entityName, filter).stream().findFirst().orElse(null);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return Store.find(entityName, filters).stream().findFirst().orElse(null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    /** The first row that passes, with the selected fields also under their names as written. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters).stream().findFirst().orElse(null);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public void updateOne(DynamicObject obj) {
        Store.save(entityName, obj);
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(entityName, obj);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }
}
