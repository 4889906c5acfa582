// Stand-in for the platform's label: its text is printed.
package kd.bos.form.control;

import host.Host;

public class Label extends Control {
    public void setText(String text) {
        Host.log("label " + key + ": " + text);
    }
}
