// Stand-in for the platform's log factory: errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println(type.getSimpleName() + ": " + message + " " + java.util.Arrays.toString(args));
            }
        };
    }
}
