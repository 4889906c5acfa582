// Stand-in for the platform's container control: controls added at run time are printed.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<String> items = new ArrayList<>();

    public void deleteControls(String... keys) {
        items.removeAll(Arrays.asList(keys));
    }

    public void addControls(List<Control> controls) {
        controls.forEach(c -> items.add(c.getKey()));
        Host.log("controls " + key + ": " + String.join(", ", items));
    }
}
