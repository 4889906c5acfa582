// Stand-in for the platform's show parameter of a bill: adds the primary key to load.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    /** The permission item the open asks for: the query item. */
    public String getPermissionItemId() {
        return "47150e89000000ac";
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
