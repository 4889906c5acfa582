// Stand-in for the HR entry export framework's event before the data rows are written.
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class BeforeWriteDataEventArgs {
    private final IDataModel dataModel;
    private final List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(IDataModel dataModel, List<Map<String, Object>> rows) {
        this.dataModel = dataModel;
        this.rows = rows;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
