// Stand-in for the platform's base data field: opening its selection list (a scenario step) lets the
// registered listeners adjust the list first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void setF7BatchFill(boolean batchFill) {
    }

    public void addTips(kd.bos.entity.Tips tips) {
        host.Host.log("tips " + key + ": " + tips.getTitle() + ": " + tips.getContent());
    }

    public void hideTips() {
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The listeners' event on the selection list of the given base data; false when one cancelled it. */
    public boolean beforeF7Select(ListShowParameter parameter) {
        IDataEntityProperty property = () -> key;
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, parameter);
        listeners.forEach(l -> l.beforeF7Select(evt));
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        return !evt.isCancel();
    }
}
