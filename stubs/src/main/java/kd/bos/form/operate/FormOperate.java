// Stand-in for the platform's operation run from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, String operateType, String operateName, OperateOption option,
            ListSelectedRowCollection listSelectedData) {
        super(operateKey, operateType, operateName, option);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    /** The operations here carry no permission item of their own. */
    public String getPermissionItemId() {
        return null;
    }
}
