/*
 * Stateless static console logging: info prints the bare message to standard output, while warn
 * and error add a level prefix and share one printer that writes to standard error. The
 * one-argument warn passes a null throwable, so it prints no trace.
 */
package ch.jm.osgi.container;

/**
 * Console log of the launcher, used before and outside the OSGi framework: info goes to standard
 * output, warnings and errors to standard error, each with the throwable's stack trace if one is
 * given.
 */
public class BootstrapLog {

    public static void info(String message) {
        System.out.println(message);
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable t) {
        print("WARNING: " + message, t);
    }

    public static void error(String message, Throwable t) {
        print("ERROR: " + message, t);
    }

    private static void print(String message, Throwable t) {
        System.err.println(message);
        if (t != null) {
            // printStackTrace also writes to standard error, so the trace follows its message on
            // the same stream.
            t.printStackTrace();
        }
    }
}
