// Stand-in for the platform's combo box: its items, when code sets them, are printed.
package kd.bos.form.field;

import java.util.List;

import host.Host;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        Host.log("combo " + key + ": " + items);
    }
}
