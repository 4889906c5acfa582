// Stand-in for the platform's rich text editor: its text is printed when set.
package kd.bos.form.control;

import host.Host;

public class RichTextEditor extends Control {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Host.log("richtext " + key + ": " + text);
    }
}
