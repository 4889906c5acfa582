// Stand-in for the platform's operation run from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, String operateName, OperateOption option) {
        super(operateKey, operateType, operateName, option);
    }
}
