// Stand-in for the platform's toolbar: holds its item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return listeners;
    }
}
