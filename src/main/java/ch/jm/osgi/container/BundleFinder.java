package ch.jm.osgi.container;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Collects all bundles from which the bootstrapped application needs to be
 * installed and started.
 * <p>
 * Bundles installed from the bundles/ directory receive a start-level of 1.
 * Bundles from subdirectories with numeric names (e.g. bundles/4) will receive
 * a corresponding start-level (e.g. 4).
 * <p>
 * In addition, collection definition files (i.e. files ending in "<code>.boot</code>")
 * in the bundles/ directory are evaluated and can be used to install a group of
 * bundles which are located in segregated directories. Note that collection
 * files themselves might not be in subdirectories. A typical collection might
 * be a legacy bundles jar file containing a number of legacy OSGi bundles.
 * Collection files can be used to group bundles into separate start levels
 * by using the following structure inside a collection file bundles/legacy.boot:
 * <pre>
 * 5/osgi-legacy-bundle1.jar
 * 5/osgi-legacy-bundle2.jar
 * 6/osgi-legacy-bundle3.jar
 * </pre>
 * <dl>
 * <dt><strong>Caution:</strong></dt>
 * <dd>
 * The jar files inside collections are identified by the absolute path of the
 * collection file. Therefore, in the above example, bundles/legacy.boot must be
 * at the same place in the file system when it is returned by future calls to
 * the {@link #getBundles(File)} method, otherwise the bundle will be uninstalled
 * and re-installed, with a possible resulting loss of its state. Such an event
 * could happen, for example, when the name of a collection file contains a
 * version number that changes upon the deployment of a new version of that
 * file, while containing the exact same bundles.
 * </dd>
 * </dl>
 */
public class BundleFinder {
    /**
     * Locate all bundles below a given directory and return them in a map
     * grouped by their start level
     *
     * @param bundlesDirectory
     *            the root directory that contains all application bundles
     * @return a map from start level (an int) to a list of bundle jar files
     *         that shall be installed with that start level
     */
    public Map<Integer, Collection<URI>> getBundles(File bundlesDirectory) {
        // Maps start level to bundle URIs. Level 1 holds the root jars and collection entries
        // without a level. Numeric subdirectories add their jars, so bundles/1 merges into level
        // 1.
        Map<Integer, Collection<URI>> toBeInstalled = new HashMap<>();
        Collection<URI> files = getBundlesFromDirectory(bundlesDirectory);
        // add all bundles jars at start level 1
        toBeInstalled.put(1, files);
        findCollections(bundlesDirectory, toBeInstalled);
        // add all bundle jar files for the given start level
        File[] bundleDirectories = bundlesDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    try {
                        int level = Integer.parseInt(file.getName());
                        // Zero and negative names are skipped without a warning; only non-numeric
                        // names are reported.
                        return level > 0;
                    } catch (NumberFormatException nfe) {
                        BootstrapLog.warn("Directory " + file.getAbsolutePath() + " is not a valid bundle directory and will be skipped.");
                        return false;
                    }
                }
                return false;
            }
        });
        if (bundleDirectories != null) {
            for (File dir : bundleDirectories) {
                // This cannot throw, because the filter accepted only names that parse.
                int level = Integer.parseInt(dir.getName());
                // add all bundles jars at its start level
                files = getBundlesFromDirectory(dir);
                if (files != null) {
                    Collection<URI> existing = toBeInstalled.get(Integer.valueOf(level));
                    if (existing == null) {
                        toBeInstalled.put(Integer.valueOf(level), files);
                    } else {
                        // Merges into a level that already exists, for example one created by a
                        // collection entry or by bundles/1.
                        existing.addAll(files);
                    }
                }
            }
        }

        return toBeInstalled;
    }

    /**
     * @param directory
     * @return a list of bundle jar files from the given directory, or <code>null</code>
     *         if the directory doesn't exist or is not a directory
     */
    private Collection<URI> getBundlesFromDirectory(File directory) {
        // Only plain files ending in ".jar" are listed. listFiles gives no ordering, so the
        // install order within a level is unspecified.
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return file.isFile() && name.endsWith(".jar");
            }
        });
        if (files != null) {
            Collection<URI> result = new ArrayList<>();
            for (File f : files) {
                result.add(f.toURI());
            }
            return result;
        }
        return null;
    }


    /**
     * Find boot collection jars in the given directory. The jar files are sought
     * in files ending in "<code>.boot</code>" and inserted into the <code>bundles</code> map.
     * <p>
     * Boot collection files are treated like normal JAR files, except that entries may
     * contain directories. Any JAR file in such a zip entry directory will be
     * installed with the corresponding start level. For example:
     * <ul>
     * <li><code>legacyBundles.jar</code> would be installed with start level 1 (default)</li>
     * <li><code>4/legacyBundle5.jar</code> would be installed with start level 4 (from subdirectory)</li>
     * </ul>
     *
     * It is not defined whether subsequent subdirectories (i.e. like <code>3/4/legacyBundle2.jar</code>)
     * are allowed.
     *
     * @param directory the directory being scanned
     * @param bundles the map from start level to bundle URIs to add the found bundles to
     */
    private void findCollections(File directory, Map<Integer, Collection<URI>> bundles) {
        // Only .boot files directly in the directory are read; subdirectories are not searched.
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return file.isFile() && name.endsWith(".boot");
            }
        });
        if (files != null) {
            for (File f : files) {
                URI jarURI = f.toURI();
                try {
                    JarFile jar = new JarFile(f);
                    try {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String entryName = entry.getName();
                            // The level comes from the first path segment, and only if that
                            // segment is numeric. "5/a.jar" gives 5, "3/4/b.jar" gives 3, and
                            // "lib/c.jar" or "d.jar" give 1. Entries not ending in ".jar" are
                            // ignored.
                            int level = 1;
                            if (entryName.endsWith(".jar")) {
                                int idx = entryName.indexOf('/');
                                if (idx > 0) {
                                    String levelName = entryName.substring(0, idx);
                                    try {
                                        level = Integer.parseInt(levelName);
                                    } catch (NumberFormatException nfe) {
                                        // expected
                                    }
                                }
                                Collection<URI> coll = bundles.get(Integer.valueOf(level));
                                if (coll == null) {
                                    coll = new ArrayList<>();
                                    bundles.put(Integer.valueOf(level), coll);
                                }
                                // The URI embeds the collection file's absolute URI, as in
                                // "jar:file:/app/bundles/legacy.boot!/5/a.jar", and that becomes
                                // part of the bundle location.
                                URI bundleURI = URI.create("jar:" + jarURI.toASCIIString() + "!/" + entryName);
                                coll.add(bundleURI);
                            }
                        }
                    } finally {
                        jar.close();
                    }
                } catch (IOException ioe) {
                    // A collection that cannot be read is logged and skipped; the remaining
                    // collections and directories are still scanned.
                    BootstrapLog.error("Error processing bootstrap collection " + f.getAbsolutePath() + ": " + ioe.getMessage(), ioe);
                }
            }
        }
    }

}
