// Stand-in for the platform's operation service: submit and unsubmit set the bills' billstatus ("B", "A") and save
// them; save saves them.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            if ("submit".equals(operationKey) || "unsubmit".equals(operationKey)) {
                data.set("billstatus", "submit".equals(operationKey) ? "B" : "A");
            }
            Store.save(entityNumber, data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
