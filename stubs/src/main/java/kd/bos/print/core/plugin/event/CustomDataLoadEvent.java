// Stand-in for the platform's print event that asks plug-ins for a custom data source's rows.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class CustomDataLoadEvent {
    private final PrtDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(PrtDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
