// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.api;

/** Outcome of a service call: success flag, data and message. */
public class ApiResult {

    private boolean success;
    private Object data;
    private String message;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.success = false;
        r.message = message;
        return r;
    }

    public Object getData() {
        return data;
    }
}
