/*
 * Drives Daemon through the service host's life cycle in one test. It checks that each start
 * builds a framework with the home's bundles active and each stop leaves it resolved. The
 * framework is read from Daemon's private application field by reflection, so renaming that field
 * breaks the test.
 */
package ch.jm.osgi.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

class DaemonTest {

    @TempDir
    File home;

    /** As the service host calls it: init, start, stop, start again, stop, destroy. */
    @Test
    void startRunsTheFrameworkAndStopStopsIt() throws Exception {
        TestHome.use(home);
        TestHome.bundle(new File(home, "bundles/a.jar"), "a", "1.0.0", null);
        Daemon daemon = new Daemon();
        daemon.init(null);

        daemon.start();
        Framework first = framework(daemon);
        assertEquals(Bundle.ACTIVE, first.getState());
        assertEquals(Bundle.ACTIVE, TestHome.bundles(first).get("a").getState());

        daemon.stop();
        assertFalse(daemon.isRunning());
        // RESOLVED is the state a framework returns to once stopped.
        assertEquals(Bundle.RESOLVED, first.getState());

        daemon.start();
        Framework second = framework(daemon);
        // A second start must create a fresh framework rather than restart the stopped one.
        assertNotSame(first, second);
        assertEquals(Bundle.ACTIVE, second.getState());
        daemon.stop();
        daemon.destroy();
    }

    private static Framework framework(Daemon daemon) throws Exception {
        Field field = Daemon.class.getDeclaredField("application");
        field.setAccessible(true);
        return ((ApplicationImpl) field.get(daemon)).getFramework();
    }
}
