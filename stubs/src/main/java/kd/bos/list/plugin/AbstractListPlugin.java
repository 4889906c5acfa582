// Stand-in for the platform's list plug-in base: every list event does nothing until a plug-in overrides it.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void setFilter(SetFilterEvent event) {
    }

    @Override
    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
    }

    @Override
    public void packageData(PackageDataEvent event) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
    }
}
