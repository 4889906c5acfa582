// Stand-in for the platform's field editor: a required mark is printed.
package kd.bos.form.field;

import host.Host;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Host.log("mustinput " + key + ": " + mustInput);
    }
}
