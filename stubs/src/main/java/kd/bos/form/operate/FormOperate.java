// Stand-in for the platform's operation run from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private final ListSelectedRowCollection listSelectedData;
    private final String permissionItemId;

    public FormOperate(String operateKey, String operateType, String operateName, OperateOption option,
            ListSelectedRowCollection listSelectedData, String permissionItemId) {
        super(operateKey, operateType, operateName, option);
        this.listSelectedData = listSelectedData;
        this.permissionItemId = permissionItemId;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    /** The permission item of the operation (its metadata's "perm"), or null. */
    public String getPermissionItemId() {
        return permissionItemId;
    }
}
