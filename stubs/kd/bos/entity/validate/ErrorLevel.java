// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.validate;

/** Warning does not stop an operation; Error and FatalError do. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
