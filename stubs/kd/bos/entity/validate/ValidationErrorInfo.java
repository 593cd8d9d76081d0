// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * One validation message on a data entity with its level. The part key, batch and row indexes,
 * error code and title are taken as the platform passes them; only pk, message and level are kept.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String bizPartKey, Object pkValue, int dataEntityIndex, int rowIndex,
            String errorCode, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
