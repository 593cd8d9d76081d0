// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.logging;

/**
 * Gives loggers that write warnings and errors to stderr (with the logger's class name) and drop
 * info lines.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        public void info(String message) {
        }

        public void info(String format, Object... args) {
        }

        public void warn(String message) {
            System.err.println("WARN " + name + " - " + message);
        }

        public void error(String message) {
            System.err.println("ERROR " + name + " - " + message);
        }

        public void error(String message, Throwable t) {
            error(message);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }
}
