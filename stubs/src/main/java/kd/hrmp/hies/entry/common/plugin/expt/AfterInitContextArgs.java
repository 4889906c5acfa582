// Stand-in for the HR entry export framework's event after its context is set up.
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.bos.entity.datamodel.IDataModel;

public class AfterInitContextArgs {
    private final IDataModel dataModel;
    private String fileName;

    public AfterInitContextArgs(IDataModel dataModel, String fileName) {
        this.dataModel = dataModel;
        this.fileName = fileName;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
