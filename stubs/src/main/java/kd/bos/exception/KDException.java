// Stand-in for the platform: unchecked exception carrying an error code.
package kd.bos.exception;

/**
 * Unchecked exception whose message is the error code's message.
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
