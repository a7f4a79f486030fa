// Stand-in for the platform: business exception.
package kd.bos.exception;

/**
 * Business rule violation, built from a message or an error code.
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode(null, message));
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
