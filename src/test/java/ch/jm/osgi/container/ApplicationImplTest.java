/*
 * Integration tests that start ApplicationImpl against a temporary home built by TestHome and
 * inspect the running framework. They cover start levels taken from folders and .boot collections,
 * uninstalling and updating bundles on the next start, the shutdown socket's password check, and
 * cleanup after a failed start. Every test gets a fresh instance through start(), and stops it in
 * finally so no framework outlives its test.
 */
package ch.jm.osgi.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;

class ApplicationImplTest {

    @TempDir
    File home;

    private ApplicationImpl app;

    @BeforeEach
    void setUp() throws Exception {
        // Clears leftover app.* properties and points app.home at this test's temp folder before
        // any configuration is read.
        TestHome.use(home);
    }

    private Framework start() {
        app = new ApplicationImpl();
        // A null result means a successful start. The failure test below expects -3 instead.
        assertNull(app.start(null));
        return app.getFramework();
    }

    @Test
    void startsBundlesAtTheLevelOfTheirFolderOrCollection() throws Exception {
        TestHome.bundle(new File(home, "bundles/host.jar"), "host", "1.0.0", null);
        TestHome.bundle(new File(home, "bundles/fragment.jar"), "fragment", "1.0.0", "host");
        TestHome.bundle(new File(home, "bundles/2/two.jar"), "two", "1.0.0", null);
        // Entries inside a .boot file carry their level as a folder, as loose files do. The test
        // expects lib/one.jar, which has no numeric folder, at level 1 like top-level files.
        TestHome.collection(new File(home, "bundles/legacy.boot"), "4/four.jar", "lib/one.jar");
        try {
            Map<String, Bundle> bundles = TestHome.bundles(start());
            String[][] expected = { { "host", "1" }, { "two", "2" }, { "four", "4" }, { "one", "1" } };
            for (String[] e : expected) {
                Bundle b = bundles.get(e[0]);
                assertEquals(Bundle.ACTIVE, b.getState(), e[0]);
                assertEquals(Integer.parseInt(e[1]), b.adapt(BundleStartLevel.class).getStartLevel(), e[0]);
            }
            // A fragment attaches to its host and is never started, so RESOLVED rather than ACTIVE
            // is expected.
            assertEquals(Bundle.RESOLVED, bundles.get("fragment").getState());
        } finally {
            app.stop();
        }
    }

    @Test
    void nextStartUninstallsRemovedAndUpdatesChangedBundles() throws Exception {
        File changed = TestHome.bundle(new File(home, "bundles/changed.jar"), "changed", "1.0.0", null);
        File removed = TestHome.bundle(new File(home, "bundles/2/removed.jar"), "removed", "1.0.0", null);
        start();
        app.stop();

        assertEquals(true, removed.delete());
        TestHome.bundle(changed, "changed", "2.0.0", null);
        // Moves the timestamp a minute ahead, so the rewrite counts as changed even if it lands in
        // the same clock tick as the first install.
        changed.setLastModified(System.currentTimeMillis() + 60000);
        try {
            Map<String, Bundle> bundles = TestHome.bundles(start());
            assertFalse(bundles.containsKey("removed"));
            assertEquals("2.0.0", bundles.get("changed").getVersion().toString());
            assertEquals(Bundle.ACTIVE, bundles.get("changed").getState());
        } finally {
            app.stop();
        }
    }

    @Test
    void shutdownSocketStopsOnTheRightCommandOnly() throws Exception {
        Framework framework = start();
        File portFile = new File(home, "data/port");
        // The port file holds port;password. Only the port is reused here, paired with a random
        // password.
        String port = new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.US_ASCII).split(";")[0];
        File wrongPassword = new File(home, "wrong");
        TestHome.write(wrongPassword, port + ";" + UUID.randomUUID());
        // A wrong password must make remoteShutdown throw IOException and leave the framework
        // running.
        assertThrows(IOException.class, () -> SocketShutdown.remoteShutdown(wrongPassword));
        assertEquals(Bundle.ACTIVE, framework.getState());

        // The real file returns 0, stops the framework and makes the application drop its
        // reference.
        assertEquals(0, SocketShutdown.remoteShutdown(portFile));
        assertEquals(Bundle.RESOLVED, framework.getState());
        assertNull(app.getFramework());
    }

    @Test
    void failedStartStopsTheFramework() throws Exception {
        // Binding a local port and naming it as the shutdown port makes start fail, and the test
        // expects that failure to be reported as -3.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLocalHost())) {
            System.setProperty("app.shutdown.port", Integer.toString(taken.getLocalPort()));
            assertEquals(-3, new ApplicationImpl().start(null));
        }
        // The framework's non-daemon threads would keep the JVM alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Felix") && !t.isDaemon()) {
                t.join(5000);
                assertFalse(t.isAlive(), t.getName());
            }
        }
    }
}
