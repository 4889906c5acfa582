// Stand-in for the platform's list data provider: the rows that pass the list's filters, a page at a time.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {
    private List<DynamicObject> rows = List.of();
    private String entity = "";

    void setRows(String entity, List<DynamicObject> rows) {
        this.entity = entity;
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
