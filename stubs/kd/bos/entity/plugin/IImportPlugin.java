// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

/**
 * A plug-in that checks one imported record before the import saves it; it adds its messages to
 * the logs. The host calls {@link #importData} per record and imports the record only when the
 * returned list holds it.
 */
public interface IImportPlugin {
    /** The default: the record is imported (returned) when no message was logged for it. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> out = new ArrayList<>();
        if (importlogs == null || importlogs.isEmpty()) {
            out.add(data);
        }
        return out;
    }
}
