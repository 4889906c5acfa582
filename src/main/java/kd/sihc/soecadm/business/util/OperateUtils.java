/*
 * Runs an operation on the view that opened the given form and reports whether it succeeded; a
 * missing parent view or a null result both count as failure.
 */
package kd.sihc.soecadm.business.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * 操作工具
 */
public class OperateUtils {

    private OperateUtils() {
    }

    /**
     * 在父页面执行操作，返回是否成功（没有父页面时不成功）
     */
    public static boolean invokeParentOperate(IFormView view, String opKey) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }
        OperationResult result = parentView.invokeOperation(opKey);
        return result != null && result.isSuccess();
    }
}
