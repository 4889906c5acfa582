// Stand-in for the platform's entry grid: the rows of the entry of its key, the rows that the user selected and
// the cells that the user clicks (scenario steps).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Each row's operation columns (column key to its items) are formatted by the listeners and printed with
     *  the items left visible. */
    public void packageOperationColumns(Map<String, List<String>> columns) {
        List<DynamicObject> rows = view.getModel().getEntryEntity(key);
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, List<String>> column : columns.entrySet()) {
                List<OperationColItem> items = column.getValue().stream().map(OperationColItem::new).collect(Collectors.toList());
                PackageDataEvent event = new PackageDataEvent(new OperationColumn(column.getKey()), rows.get(i), items);
                packageDataListeners.forEach(l -> l.packageData(event));
                Host.log("row " + key + "[" + i + "] " + column.getKey() + "=" + items.stream().filter(OperationColItem::isVisible)
                        .map(OperationColItem::getOperationKey).collect(Collectors.toList()));
            }
        }
    }

    public void cellClick(String fieldKey, int row) {
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        cellClickListeners.forEach(l -> l.cellClick(event));
    }
}
