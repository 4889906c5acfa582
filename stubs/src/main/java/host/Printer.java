// The host runner's stand-in of the print framework: a print template's metadata (kind "print") names its data
// source, plug-ins, custom data sources and grids (with their column counts); printing a record runs the plug-ins'
// events on it and prints the custom data and grid rows that result.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

final class Printer {
    private Printer() {
    }

    static void print(String templateId, Object pk) {
        JSONObject meta = Host.meta(templateId);
        List<AbstractPrintPlugin> plugins = Host.plugins(meta, "plugins");
        String dsName = meta.getString("dataSource");
        List<DataRowSet> rows = new ArrayList<>();
        for (DynamicObject row : Store.find(dsName, new QFilter("id", "=", pk))) {
            DataRowSet rowSet = new DataRowSet();
            // Each loaded row carries only the id field, while the platform's print data holds the
            // fields that the template binds.
            rowSet.put("id", new LongField(row.getLong("id")));
            rows.add(rowSet);
        }
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(new PrtDataSource(dsName), rows);
        plugins.forEach(p -> p.afterLoadData(loaded));
        for (Object custom : meta.getJSONArray("customData")) {
            CustomDataLoadEvent event = new CustomDataLoadEvent(new PrtDataSource((String) custom));
            plugins.forEach(p -> p.loadCustomData(event));
            Host.log("custom data " + custom + ": " + event.getCustomDataRows().stream().map(r -> r.getFields().entrySet()
                    .stream().map(f -> f.getKey() + "=" + f.getValue().getValue()).collect(Collectors.joining(", ")))
                    .collect(Collectors.joining("; ")));
        }
        for (Map.Entry<String, Object> grid : meta.getJSONObject("grids").entrySet()) {
            BeforeOutputGridEvent event = new BeforeOutputGridEvent(grid.getKey(), ((Number) grid.getValue()).intValue());
            plugins.forEach(p -> p.beforeOutputWidget(event));
            Host.log("grid " + grid.getKey() + ": " + event.getRows().stream().map(r -> r.stream()
                    .map(c -> String.valueOf(c.getCellValue())).collect(Collectors.joining(" | "))).collect(Collectors.joining("; ")));
        }
    }
}
