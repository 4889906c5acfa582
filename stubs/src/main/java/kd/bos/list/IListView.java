// Stand-in for the platform's list view interface.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    Object getFocusRowPkId();

    ListSelectedRow getCurrentSelectedRowInfo();

    kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();

    kd.bos.entity.filter.ControlFilters getControlFilters();
}
