// Stand-in for the HR entry export framework's event before the header row is written.
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {
    private final List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }
}
