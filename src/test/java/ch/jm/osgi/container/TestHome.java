/*
 * Static fixtures shared by the tests. They reset the JVM's app.* properties for a fresh home,
 * write text files, and build jars holding only an OSGi manifest, either alone, as files, or
 * packed into a .boot archive. Configuration is read from system properties, so use must run
 * before each test that builds a configuration or application, and tests in one JVM share that
 * state.
 */
package ch.jm.osgi.container;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * Builds application homes and manifest-only bundles for the tests.
 */
class TestHome {

    /**
     * Makes home the application home of this JVM, dropping what an earlier test set, with a
     * framework.properties that keeps the framework's storage in home and starts levels up to 5.
     */
    static void use(File home) throws IOException {
        // Without this, a value such as the shutdown port set by failedStartStopsTheFramework
        // would carry into later tests.
        for (String p : new String[] { "app.etc", "app.data", "app.log", "app.shutdown.port", "app.shutdown.port.file" }) {
            System.clearProperty(p);
        }
        System.setProperty("app.home", home.getAbsolutePath());
        // Beginning level 5 lets bundles at levels up to 5 become active. Higher ones would stay
        // installed but not started.
        write(new File(home, "etc/framework.properties"), "org.osgi.framework.startlevel.beginning=5\n");
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // ISO-8859-1 is the encoding Properties.load uses when reading from a stream.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A jar holding only a manifest; fragmentHost may be null. */
    static byte[] bundle(String symbolicName, String version, String fragmentHost) throws IOException {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", symbolicName);
        a.putValue("Bundle-Version", version);
        if (fragmentHost != null) {
            a.putValue("Fragment-Host", fragmentHost);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream at once writes an archive whose only content is the manifest.
        new JarOutputStream(out, mf).close();
        return out.toByteArray();
    }

    static File bundle(File file, String symbolicName, String version, String fragmentHost) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bundle(symbolicName, version, fragmentHost));
        return file;
    }

    /** A .boot collection holding the given entries, each a bundle named after its file. */
    static void collection(File file, String... entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // The symbolic name is the entry's file name without .jar, so 4/four.jar gives
                // four, always at version 1.0.0.
                out.write(bundle(new File(entry).getName().replace(".jar", ""), "1.0.0", null));
            }
        }
    }

    /** The framework's bundles by symbolic name. */
    static Map<String, Bundle> bundles(Framework framework) {
        Map<String, Bundle> result = new HashMap<>();
        for (Bundle b : framework.getBundleContext().getBundles()) {
            // A duplicate symbolic name keeps the last bundle seen. The system bundle is included
            // too.
            result.put(b.getSymbolicName(), b);
        }
        return result;
    }
}
