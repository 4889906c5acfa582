// Stand-in for the platform's flex panel metadata: it makes a container control of its key.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FlexPanelAp {
    private String key;
    private int grow;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public Control createControl() {
        Container container = new Container();
        container.setKey(key);
        return container;
    }
}
