package ch.jm.osgi.container;

/**
 * This interface describes a (bootstrapped) application.
 * See {@link ApplicationImpl#stop()} for details about return values.
 */
public interface Application {
    /**
     * Starts the application.
     *
     * @param args the application's command line arguments
     *
     * @return {@link ApplicationImpl#stop()} if application
     * fails to start, or <code>null</code> upon success
     */
    Integer start(String[] args);

    /**
     * Unconditionally stops the application.
     *
     * @return see {@link ApplicationImpl#stop()} for details
     */
    int stop();

    /**
     * Waits forever (i.e. until the OSGi framework is stopped) before returning
     *
     * @return see {@link ApplicationImpl#stop()} for details
     * @throws InterruptedException
     */
    int waitForShutdown() throws InterruptedException;
}
