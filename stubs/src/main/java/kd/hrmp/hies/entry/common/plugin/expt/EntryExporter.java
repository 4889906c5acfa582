// Stand-in for the HR entry export framework: the form metadata's "exports" names, per operation, the entry, its
// plug-in, its columns (field to caption) and the "masked" (password) columns, exported as ******. The rows are the
// stored bill's entry rows; the plug-in's three events run, then the file name, header and rows it ends with are
// printed.
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.orm.query.QFilter;

public final class EntryExporter {
    private EntryExporter() {
    }

    public static void export(JSONObject config, String entity, IDataModel model) {
        HREntryExportPlugin plugin;
        try {
            plugin = (HREntryExportPlugin) Class.forName(config.getString("plugin")).getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String entry = config.getString("entry");
        AfterInitContextArgs init = new AfterInitContextArgs(model, entry);
        plugin.afterInitContext(init);
        List<KeyValue> captions = new ArrayList<>();
        captions.add(new KeyValue(entry + "_id", "ID", 0));
        config.getJSONObject("columns").forEach((k, v) -> captions.add(new KeyValue(k, v.toString(), captions.size())));
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(captions));
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject stored = Store.find(entity, new QFilter("id", "=", model.getDataEntity().getPkValue())).stream()
                .findFirst().orElse(null);
        for (DynamicObject row : stored == null ? List.<DynamicObject>of() : stored.getDynamicObjectCollection(entry)) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (KeyValue caption : captions) {
                Map<String, Object> cell = new LinkedHashMap<>();
                boolean masked = config.getJSONArray("masked") != null
                        && config.getJSONArray("masked").contains(caption.getKey());
                cell.put("val", caption.getKey().equals(entry + "_id") ? row.getPkValue()
                        : masked ? "******" : row.get(caption.getKey()));
                cells.put(caption.getKey(), cell);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("cells", cells);
            rows.add(item);
        }
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(model, rows));
        captions.sort(Comparator.comparingInt(c -> c.seq));
        Host.log("export " + init.getFileName() + ".xlsx: " + captions.stream()
                .map(c -> c.seq + " " + c.getValue()).collect(Collectors.joining(", ")));
        for (Map<String, Object> item : rows) {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> cells = (Map<String, Map<String, Object>>) item.get("cells");
            Host.log("export row: " + captions.stream().map(c -> String.valueOf(cells.get(c.getKey()).get("val")))
                    .collect(Collectors.joining(", ")));
        }
    }
}
