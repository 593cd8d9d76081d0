// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.model.result;

/** The result of a declaration step: a code (200 = done, 500 = failed), a message and data. */
public class BaseResult {
    public static final int OK = 200;

    private int code;
    private String message;
    private Object data;

    public BaseResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static BaseResult ok(Object data) {
        return new BaseResult(OK, null, data);
    }

    public static BaseResult ok(String message, Object data) {
        return new BaseResult(OK, message, data);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
