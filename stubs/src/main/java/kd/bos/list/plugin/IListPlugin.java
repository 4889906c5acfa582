// Stand-in for the platform's list plug-in interface: the list events that the host runner fires.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin {
    void filterContainerInit(FilterContainerInitArgs args);

    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);

    void setFilter(SetFilterEvent event);

    void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args);

    void beforePackageData(BeforePackageDataEvent event);

    void packageData(PackageDataEvent event);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void beforeShowBill(BeforeShowBillFormEvent event);
}
