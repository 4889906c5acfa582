// Stand-in for the platform's embedded web page: the address it shows is printed.
package kd.bos.form.control;

import host.Host;

public class IFrame extends Control {
    public void setSrc(String src) {
        Host.log("iframe " + key + ": " + src);
    }
}
