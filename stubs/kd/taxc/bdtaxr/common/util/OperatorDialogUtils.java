// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/** Operation-log entries. */
public class OperatorDialogUtils {
    /** Writes an operation-log entry (app, form, operation name and description) for the current user. */
    public static void operateDialog(String app, String formId, String opName, String opDescription) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(app);
        info.setBizObjID(formId);
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(new Date());
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
