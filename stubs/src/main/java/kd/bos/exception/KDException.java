// Stand-in for the platform's exception: its error code and arguments make the message.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getCode() + " " + Arrays.toString(args), cause);
    }
}
