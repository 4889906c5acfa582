// Stand-in for the platform's save operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, String operateType, String operateName, OperateOption option,
            ListSelectedRowCollection listSelectedData, String permissionItemId) {
        super(operateKey, operateType, operateName, option, listSelectedData, permissionItemId);
    }
}
