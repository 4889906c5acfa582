// Stand-in for the platform's confirm callback: the id that the answer comes back with.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    /** The answer goes to the plug-ins of the form that asked. */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
