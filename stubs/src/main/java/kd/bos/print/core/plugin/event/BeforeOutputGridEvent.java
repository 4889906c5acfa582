// Stand-in for the platform's print event before a grid is output: plug-ins add rows of cells.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private final int columns;
    private final List<List<PWGridCellBo>> rows = new ArrayList<>();

    public BeforeOutputGridEvent(String widgetKey, int columns) {
        super(widgetKey);
        this.columns = columns;
    }

    public List<PWGridCellBo> addRow(int height) {
        List<PWGridCellBo> row = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            row.add(new PWGridCellBo());
        }
        rows.add(row);
        return row;
    }

    public List<List<PWGridCellBo>> getRows() {
        return rows;
    }
}
