// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.exception;

/** A business error whose message is meant for the user. */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
