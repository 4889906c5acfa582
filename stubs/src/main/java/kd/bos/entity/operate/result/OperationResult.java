// Stand-in for the platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setAllErrorInfo(List<IOperateInfo> allErrorInfo) {
        errors.clear();
        errors.addAll(allErrorInfo);
    }

    /**
     * The validate result is dropped in this stub, while the platform's result keeps it.
     */
    public void setValidateResult(kd.bos.entity.validate.ValidateResultCollection validateResult) {
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
