// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Texts of the module: the default text, formatted with its arguments ({0}, {1} ...). */
public class ResManager {
    /**
     * Key and app go unused here, unlike the platform's text lookup.
     */
    public static String loadKDString(String text, String key, String app, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
