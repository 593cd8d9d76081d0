// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.vo;

/** Outcome of a checked operation: success, a message, and the operation's own result as data. */
public class ValidDataResultVo {
    private final Boolean success;
    private final String message;
    private final Object data;

    public ValidDataResultVo(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
