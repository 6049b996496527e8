/*
 * Tests BootstrapConfiguration read from a temporary home: variable substitution in
 * system.properties and framework.properties, include lists, derived directories and cycle errors.
 * They also cover how Main finds the home, by launching it as a separate JVM and reading its exit
 * code and output.
 */
package ch.jm.osgi.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;

class BootstrapConfigurationTest {

    @TempDir
    File home;

    @BeforeEach
    void setUp() throws Exception {
        TestHome.use(home);
    }

    @Test
    void substitutesSystemAndFrameworkPropertiesAndReadsIncludes() throws Exception {
        File var = new File(home, "var");
        var.mkdirs();
        System.setProperty("test.jvm", "from jvm");
        TestHome.write(new File(home, "etc/system.properties"),
                "app.data=${app.home}/var\ntest.greeting=hello ${test.name}\ntest.name=world\ntest.jvm=from file\n");
        TestHome.write(new File(home, "etc/framework.properties"),
                "${includes}=one.properties \"two words.properties\"\nplain=${test.greeting}!\nsecond=overwritten\n");
        // Expected to give "hello world! from jvm": plain becomes "hello world!", unknown becomes
        // empty and test.jvm comes from the JVM.
        TestHome.write(new File(home, "etc/one.properties"), "included=${plain} ${unknown}${test.jvm}\n");
        TestHome.write(new File(home, "etc/two words.properties"), "second=2\n");

        BootstrapConfiguration config = new BootstrapConfiguration(false);

        assertEquals(var.getCanonicalFile(), config.getDataDirectory());
        // The log folder is expected under the data folder, created on construction.
        assertEquals(new File(var, "log"), config.getLogDirectory());
        assertTrue(config.getLogDirectory().isDirectory());
        assertEquals("hello world", System.getProperty("test.greeting"));
        assertEquals("from jvm", System.getProperty("test.jvm"));
        Map<String, String> props = config.getFrameworkProperties();
        assertEquals(var.getCanonicalPath() + "/cache", props.get(Constants.FRAMEWORK_STORAGE));
        assertEquals("hello world! from jvm", props.get("included"));
        assertEquals("2", props.get("second"));
        assertFalse(props.containsKey("${includes}"));
    }

    @Test
    void cyclicReferenceFailsNamingTheKey() throws Exception {
        TestHome.write(new File(home, "etc/framework.properties"), "a=${b}\nb=${a}\n");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new BootstrapConfiguration(false));
        // Either key may be reported, depending on which is expanded first. The \b keeps the
        // letter from matching inside another word.
        assertTrue(e.getMessage().matches(".*\\b[ab]\\b.*"), e.getMessage());
    }

    /** The home comes from the app.home property, else from APP_HOME; Main exits with -1 without either. */
    @Test
    void mainFindsHomeByPropertyThenEnvironment() throws Exception {
        File missing = new File(home, "missing");
        // Three runs cover neither source, APP_HOME pointing at a missing folder, and a missing
        // app.home with a valid APP_HOME, which shows the property is checked first and alone.
        runMain(null, null, "could not be determined");
        runMain(null, missing, "Environment variable APP_HOME");
        runMain(missing, home, "System property app.home");
    }

    private void runMain(File appHome, File envHome, String reason) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"));
        if (appHome != null) {
            pb.command().add("-Dapp.home=" + appHome);
        }
        pb.command().add(Main.class.getName());
        // Drops any inherited APP_HOME, so the child sees only what each case sets.
        pb.environment().remove("APP_HOME");
        if (envHome != null) {
            pb.environment().put("APP_HOME", envHome.getPath());
        }
        // Merging standard error into standard output finds the message whichever stream
        // BootstrapLog used.
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On POSIX systems an exit status of -1 reaches the parent as 255, since only the low byte
        // is reported.
        assertEquals(255, p.waitFor(), out);
        assertTrue(out.contains(reason), out);
    }
}
