// Stand-in for the platform's list grid: a selection set by code is printed.
package kd.bos.list;

import java.util.Arrays;

import host.Host;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public void selectRows(int[] rows) {
        Host.log("selected rows " + key + ": " + Arrays.toString(rows));
    }
}
