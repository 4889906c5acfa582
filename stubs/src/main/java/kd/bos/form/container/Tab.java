// Stand-in for the platform's tab container: activating a tab is printed, and once the form has opened the
// client selects it; selecting one (also a scenario step) reaches the registered listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String activated;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        Host.log("active tab " + key + ": " + tabKey);
        activated = tabKey;
    }

    /** The tab activated while the form opened is selected, as the client does once it shows the form. */
    public void selectActivated() {
        if (activated != null) {
            String tabKey = activated;
            activated = null;
            select(tabKey);
        }
    }

    public void select(String tabKey) {
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        listeners.forEach(l -> l.tabSelected(evt));
    }
}
