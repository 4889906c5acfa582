// Stand-in for the platform's entry grid: the rows of the entry of its key, the rows that the user selected and
// the cells that the user clicks (scenario steps).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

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

    public void cellClick(String fieldKey, int row) {
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        cellClickListeners.forEach(l -> l.cellClick(event));
    }
}
