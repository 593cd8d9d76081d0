// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.log.api;

/** The operation-log service (from ServiceFactory). */
public interface ILogService {

    void addLog(AppLogInfo info);
}
