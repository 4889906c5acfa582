// Stand-in for the platform's list grid: a selection set by code is printed.
package kd.bos.list;

import java.util.Arrays;

import host.Host;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((ListView) view).allRows();
    }

    public void selectRows(int[] rows) {
        Host.log("selected rows " + key + ": " + Arrays.toString(rows));
    }
}
