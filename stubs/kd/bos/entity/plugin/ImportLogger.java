// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of an import, per spreadsheet row. {@code log(row, msg).fail()} records a failed row.
 * Host-side: {@link #getLogs()}.
 */
public class ImportLogger {
    private final List<ImportLog> logs = new ArrayList<>();

    public ImportLog log(int rowIndex, String message) {
        ImportLog l = new ImportLog(message);
        l.rowIndex = rowIndex;
        logs.add(l);
        return l;
    }

    public List<ImportLog> getLogs() {
        return logs;
    }

    /** One message of an import: its row (-1 if none), text and whether the row failed. */
    public static class ImportLog {
        private final String message;
        private int rowIndex = -1;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        public ImportLog fail() {
            failed = true;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
