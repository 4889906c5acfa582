// Stand-in for the other module's response of a service: success and result.
package kd.sihc.soebs.common.constants.dto.response;

public class ResponseDTO<T> {
    private final boolean success;
    private final T result;

    public ResponseDTO(boolean success, T result) {
        this.success = success;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }
}
