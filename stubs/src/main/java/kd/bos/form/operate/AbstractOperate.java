// Stand-in for the platform's form operation: its key, its type from the form metadata, and its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final LocaleString operateName;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String operateType, String operateName, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.operateName = new LocaleString(operateName);
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }
}
