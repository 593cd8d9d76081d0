// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * What an operation did: success flag, the pks it worked on, the validation and plug-in messages,
 * and a summary message.
 */
public class OperationResult {

    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", pks=" + successPkIds
                + ", infos=" + errorInfos + "}";
    }
}
