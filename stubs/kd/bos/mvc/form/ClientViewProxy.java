// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/**
 * Records what a view sends to its client: the control method calls, each "key.method[args]".
 */
public class ClientViewProxy implements IClientViewProxy {
    private final List<String> invoked = new ArrayList<>();

    public void invokeControlMethod(String key, String methodName, Object... args) {
        invoked.add(key + "." + methodName + Arrays.deepToString(args));
    }
}
