/*
 * Unchecked exception carrying only a message, raised when a failure stops the application from
 * starting.
 */
package ch.jm.osgi.container;

/**
 * Thrown when the application could not be started.
 */
public class BootstrapException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BootstrapException(String message) {
        super(message);
    }
}
