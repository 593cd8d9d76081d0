// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.operate.result;

/** One message of an operation's result. */
public interface IOperateInfo {

    String getMessage();
}
