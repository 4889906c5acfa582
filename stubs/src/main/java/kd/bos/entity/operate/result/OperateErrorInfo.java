// Stand-in for the platform's error of an operation result.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String errorCode;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String errorCode, Object pkValue, String message) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }
}
