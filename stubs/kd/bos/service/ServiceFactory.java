// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Platform services by interface: ICodeRuleService (numbers from CodeRuleServiceHelper) and
 * ILogService (keeps the entries, stamped with the current user and time, in memory). Host side:
 * {@link #getAppLogs()} gives the operation-log entries written so far.
 */
public class ServiceFactory {

    private static final List<AppLogInfo> APP_LOGS = new ArrayList<>();

    private static final ICodeRuleService CODE_RULE = CodeRuleServiceHelper::getNumber;

    private static final ILogService LOG = info -> {
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(new Date());
        synchronized (APP_LOGS) {
            APP_LOGS.add(info);
        }
    };

    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return type.cast(CODE_RULE);
        }
        if (type == ILogService.class) {
            return type.cast(LOG);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /** Host side. */
    public static List<AppLogInfo> getAppLogs() {
        synchronized (APP_LOGS) {
            return new ArrayList<>(APP_LOGS);
        }
    }
}
