// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields the operation's plug-ins want loaded. The stand-in loads whole records, so the list is
 * only collected.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
