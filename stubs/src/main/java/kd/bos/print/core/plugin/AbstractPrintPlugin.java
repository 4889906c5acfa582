// Stand-in for the platform's print plug-in base: the events the print runner fires.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }
}
