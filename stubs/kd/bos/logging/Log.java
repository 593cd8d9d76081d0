// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.logging;

/** A named logger; see LogFactory for where the lines go. */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);
}
