/*
 * Brings up an OSGi framework and keeps the bundles found by BundleFinder in step with it. start()
 * builds a BootstrapConfiguration, creates a framework from the first ServiceLoader
 * FrameworkFactory, and calls init(). It then reconciles bundles whose location carries the
 * "boot:" prefix (uninstall, then install or update, then start), starts the framework, and may
 * open the shutdown socket. Only after every step succeeds is the framework published in
 * activeFramework. stop() and waitForShutdown() read that field, and stop() clears it, so both
 * return 0 when start() failed or was never called.
 */
package ch.jm.osgi.container;

import ch.jm.osgi.container.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Starts and manages an Application
 */
public class ApplicationImpl implements Application {
    /**
     * Exit codes returned by start(), stop() and waitForShutdown(); 0 means a normal stop.
     * toExitCode() reuses the first two for framework ERROR and WAIT_TIMEDOUT events, and stop()
     * returns EXIT_FRAMEWORK_START when its wait is interrupted.
     */
    private static final int EXIT_CONFIGURATION = -1;
    private static final int EXIT_FRAMEWORK_START = -2;
    private static final int EXIT_IO_ERROR = -3;

    /**
     * Volatile so that a value written by one thread, such as the framework published at the end
     * of start(), is visible to a thread that later calls stop() or waitForShutdown().
     */
    private volatile BootstrapConfiguration config;
    private volatile Framework activeFramework;
    private volatile List<Bundle> bootBundles;
    /**
     * Stays null unless the configuration enables the shutdown socket. It is handed this instance,
     * so it can reach stop().
     */
    private SocketShutdown socketShutdown;



    public BootstrapConfiguration getBootstrapConfiguration() {
        return config;
    }

    public Framework getFramework() {
        return activeFramework;
    }

    /**
     * Builds the configuration, creates the framework from the first FrameworkFactory found,
     * reconciles the bundles and starts the framework. A "-v" anywhere in args turns on verbose
     * logging; all other arguments are ignored. Returns null on success, otherwise a negative exit
     * code, and activeFramework is then left as it was; a framework brought up before the failure is
     * stopped again.
     */
    @Override
    public Integer start(String[] args) {
        boolean verbose = false;
        if (args != null) {
            for (String arg : args) {
                if ("-v".equals(arg)) {
                    verbose = true;
                }
            }
        }
        try {
            // A new configuration is read from scratch on every start() call. An unset or missing
            // home directory surfaces here as a FileNotFoundException.
            config = new BootstrapConfiguration(verbose);
        } catch (IOException ioe) {
            BootstrapLog.error("Error determining bootstrap configuration: " + ioe.getMessage(), null);
            return EXIT_CONFIGURATION;
        }

        FrameworkFactory factory = newFrameworkFactory();
        if (factory == null) {
            BootstrapLog.error("No OSGi FrameworkFactory found!", null);
            return EXIT_FRAMEWORK_START;
        }

        // The property map is null when etc holds no framework.properties file.
        Framework framework = factory.newFramework(config.getFrameworkProperties());
        try {
            // init() must come first, because the bundle context used by setupBundles only exists
            // after init. Bundles are installed and given start levels before start(), so the
            // start levels take effect as the framework starts.
            framework.init();
            setupBundles(framework);
            framework.start();
            // Opened after the framework is running. An IOException here still stops the framework
            // and yields EXIT_IO_ERROR.
            startShutdownSocket();
        } catch (BundleException be) {
            BootstrapLog.error("Could not start OSGi framework: " + be.getMessage(), be);
            stopFailedFramework(framework);
            return EXIT_FRAMEWORK_START;
        } catch (IOException ioe) {
            BootstrapLog.error("Could not start application: " + ioe.getMessage(), ioe);
            stopFailedFramework(framework);
            return EXIT_IO_ERROR;
        }

        // set the active framework at the very end and when all error conditions
        // have been checked
        activeFramework = framework;

        return null;
    }

    /**
     * Stops a framework that start() initialized or started before it failed, so that the
     * framework's threads end.
     */
    private void stopFailedFramework(Framework framework) {
        try {
            framework.stop();
            // A timeout of 0 waits without limit. The interrupt flag is restored so callers can
            // still see the interrupt.
            framework.waitForStop(0);
        } catch (BundleException be) {
            BootstrapLog.error("Could not stop OSGi framework: " + be.getMessage(), be);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startShutdownSocket() throws IOException {
        // Enabled when the port property is absent (defaulting to "0") or parses to a non-negative
        // number. A value that is not a number gives -1 and disables the socket.
        if (config.isShutdownSocketEnabled()) {
            socketShutdown = new SocketShutdown(this, config.getShutdownSocketPort(), config.getShutdownSocketFile());
            socketShutdown.startSocket();
        }
    }
    /**
     * Set up all bundles.
     *
     * @throws BundleException
     */
    private void setupBundles(Framework framework) throws BundleException {
        long start = System.currentTimeMillis();
        File bundlesDirectory = config.getBundlesDirectory();
        BundleFinder finder = new BundleFinder();

        // locate all bundles and group them by start level
        Map<Integer, Collection<URI>> toBeInstalled = finder.getBundles(bundlesDirectory);

        // check for pre-existing bundles
        Bundle[] existingBundles = framework.getBundleContext().getBundles();
        // Id 0 is the system bundle, so only ids above 0 are counted. The set is taken before
        // uninstalling, so existingCountAll includes bundles removed below.
        Set<Long> existingBundleIDs = new HashSet<>();
        for (Bundle b : existingBundles) {
            long id = b.getBundleId();
            if (id > 0) {
                existingBundleIDs.add(Long.valueOf(id));
            }
        }
        int existingCountAll = existingBundleIDs.size();
        int installCount = 0;
        int controlledCount = 0;

        // uninstall all bundles which are no longer there
        int uninstallCount = uninstallBundles(framework, toBeInstalled).size();

        // install and start all bundles
        bootBundles = new ArrayList<>();
        // A TreeSet sorts the levels ascending, so bootBundles holds lower start levels first and
        // the start loop below follows that order.
        SortedSet<Integer> keys = new TreeSet<>(toBeInstalled.keySet());
        for (Integer key : keys) {
            int level = key.intValue();
            Collection<URI> files = toBeInstalled.get(key);
            if (files == null) {
                continue;
            }
            for (URI f : files) {
                Bundle b = installBundle(framework, f);
                // adapt returns null when the framework offers no start-level support. The bundle
                // is then still installed and started, just without a level.
                BundleStartLevel startLevel = b.adapt(BundleStartLevel.class);
                if (startLevel != null) {
                    startLevel.setStartLevel(level);
                } else {
                    BootstrapLog.warn("Cannot set start level for bundle " + b);
                }
                bootBundles.add(b);
                controlledCount++;
                // Counts bundles whose id was not present before. Example: 3 bundles existed and 4
                // are found here, 2 of them old: controlledCount 4, installCount 2, and the log
                // shows 2 under boot control.
                if (!existingBundleIDs.contains(Long.valueOf(b.getBundleId()))) {
                    installCount++;
                }
            }
        }

        //start all installed bundles
        for (Bundle b : bootBundles) {
            // Fragments cannot be started, so they are only installed. A BundleException from
            // start() propagates to start(), which then stops the framework.
            if (!Util.isFragment(b)) {
                b.start();
            }
        }
        // Logs only when something was installed or uninstalled, so an unchanged restart stays
        // quiet.
        if (installCount + uninstallCount > 0) {
            BootstrapLog.info(MessageFormat.format("Bootstrap configuration changed. {0} already installed ({1} under boot control), {2} newly installed, {3} uninstalled. Bootstrap done in {4} ms.",
                    existingCountAll, controlledCount-installCount, installCount, uninstallCount, System.currentTimeMillis() - start));
        }
    }

    private Set<Long> uninstallBundles(Framework framework, Map<Integer, Collection<URI>> toBeInstalled) throws BundleException {
        // uninstall all bundles which are no longer there
        Set<Long> toBeDeleted = getInstalledBootBundles(framework);
        for (Integer key : toBeInstalled.keySet()) {
            Collection<URI> files = toBeInstalled.get(key);
            if (files == null) {
                continue;
            }
            for (URI bundleURI : files) {
                String location = deriveBundleLocation(bundleURI);
                BundleContext context = framework.getBundleContext();
                Bundle b = context.getBundle(location);
                if (b != null) {
                    toBeDeleted.remove(Long.valueOf(b.getBundleId()));
                }
            }
        }

        for (Long id : toBeDeleted) {
            Bundle b = framework.getBundleContext().getBundle(id.longValue());
            BootstrapLog.info("Uninstalling boot bundle: " + b);
            b.uninstall();
        }

        return toBeDeleted;
    }

    private Set<Long> getInstalledBootBundles(Framework framework) {
        Set<Long> bootBundles = new HashSet<>();
        Bundle[] allBundles = framework.getBundleContext().getBundles();
        for (Bundle bundle : allBundles) {
            // Bundles installed under any other location are never touched by the reconciliation.
            if (bundle.getLocation().startsWith("boot:")) {
                bootBundles.add(Long.valueOf(bundle.getBundleId()));
            }
        }
        return bootBundles;
    }

    private Bundle installBundle(Framework framework, File bundle) throws BundleException {
        return installBundle(framework, bundle.toURI());
    }

    /**
     * Handles both file: URIs and the jar: URIs built for entries of .boot collections by going
     * through URLConnection. Both a missing entry and other I/O errors are wrapped in
     * RuntimeException, which start()'s catch clauses do not handle.
     */
    private Bundle installBundle(Framework framework, URI bundle) throws BundleException {
        try {
            URL url = bundle.toURL();
            String location = deriveBundleLocation(bundle);
            URLConnection conn = url.openConnection();
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (FileNotFoundException fnfe) {
                // shouldn't happen
                throw new RuntimeException("Unexpected problem: Bundle " + bundle + " not found! " + fnfe.getMessage(), fnfe);
            }
            try {
                // The last-modified time comes from the connection, so it also works for an entry
                // inside a jar.
                return installBundle(framework, location, in, conn.getLastModified());
            } finally {
                // The stream is closed here whether it was read by install, read by update, or
                // left unread.
                Util.closeQuietly(in);
            }
        } catch (IOException ioe) {
            throw new RuntimeException("I/O error accessing bundle to be installed: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Must use the same prefix that getInstalledBootBundles tests for. Otherwise bundles would be
     * uninstalled and reinstalled on every start.
     */
    private String deriveBundleLocation(URI bundle) {
        return "boot:" + bundle.toASCIIString();
    }

    private Bundle installBundle(Framework framework, String location, InputStream in, long lastModified)
            throws BundleException {
        BundleContext context = framework.getBundleContext();
        Bundle b = context.getBundle(location);
        // A bundle with this location is installed from the stream. An existing one is updated
        // only when the source is strictly newer than the bundle. Example: URLConnection reports 0
        // when the time is unknown, so such a bundle is never updated.
        if (b == null) {
            b = context.installBundle(location, in);
        } else {
            // don't use file.lastModified(), because we might access a bundle in a JAR
            if (lastModified > b.getLastModified()) {
                b.update(in);
            }
        }
        return b;
    }


    @Override
    public int stop() {
        // Returns 0 when nothing is running, for example after a failed start() or a second
        // stop().
        if (activeFramework != null) {
            try {
                // A failure to initiate the stop is only logged, and the wait below still runs.
                activeFramework.stop();
            } catch (BundleException be) {
                BootstrapLog.error("Could not initiate shutdown of OSGi framework: " + be.getMessage(), be);
            }
            try {
                FrameworkEvent event = activeFramework.waitForStop(0);
                return toExitCode(event);
            } catch (InterruptedException e) {
                BootstrapLog.warn("Waiting for shutdown of OSGi framework was interrupted: " + e.getMessage(), e);
                Thread.currentThread().interrupt();
                // As for a timed-out wait: the framework may still be running.
                return EXIT_FRAMEWORK_START;
            } finally {
                // Cleared even when the wait is interrupted, so a later stop() or
                // waitForShutdown() returns 0 at once.
                activeFramework = null; // release reference
            }
        }
        return 0;
    }

    private int toExitCode(FrameworkEvent event) {
        // errors and wait timeouts yield non-zero exit codes
        if (event.getType() == FrameworkEvent.ERROR) {
            return EXIT_CONFIGURATION;
        } else if (event.getType() == FrameworkEvent.WAIT_TIMEDOUT) {
            return EXIT_FRAMEWORK_START;
        } else {
            return 0;
        }
    }

    /**
     * Waits forever (i.e. until the OSGi framework is stopped) before returning
     *
     * @return see {@link #stop()} for details
     * @throws InterruptedException
     */
    @Override
    public int waitForShutdown() throws InterruptedException {
        // Returns 0 when no framework is running, the same as stop().
        if (activeFramework == null) {
            return 0;
        }
        while (true) {
            // A timeout of 0 waits without limit. Every event type except STOPPED_UPDATE ends the
            // loop with the code from toExitCode.
            FrameworkEvent event = activeFramework.waitForStop(0);
            switch (event.getType()) {
            case FrameworkEvent.ERROR:
                Throwable t = event.getThrowable();
                String msg = (t != null) ? t.getMessage() : "(no message)";
                BootstrapLog.error("Error while framework was stopped: " + msg, event.getThrowable());
                return toExitCode(event);
            case FrameworkEvent.STOPPED:
                BootstrapLog.info("Framework has stopped.");
                return toExitCode(event);
            case FrameworkEvent.STOPPED_BOOTCLASSPATH_MODIFIED:
                BootstrapLog.info("Framework has stopped because the boot classpath was modified.");
                return toExitCode(event);
            case FrameworkEvent.STOPPED_UPDATE:
                BootstrapLog.info("Framework is being restarted. (Might not work if the framework takes too long to restart.)");
                // give the framework time to restart before waiting for it again
                Thread.sleep(5000);
                // Leaves only the switch, so the loop waits again on the same framework instance
                // once it has restarted.
                break;
            default:
                BootstrapLog.warn("Framework has stopped but the stop event has not been recognized: " + event.getType());
                return toExitCode(event);
            }
        }
    }

    private FrameworkFactory newFrameworkFactory() {
        // ServiceLoader.load(Class) uses the thread context class loader. Only the first provider
        // found is used; any others are ignored.
        ServiceLoader<FrameworkFactory> loader = ServiceLoader.load(FrameworkFactory.class);
        Iterator<FrameworkFactory> iter = loader.iterator();
        if (!iter.hasNext()) {
            return null;
        }
        return iter.next();
    }

}
