/*
 * Determines the application's directories and turns two property files into system properties and
 * a framework property map, all inside the constructor. init() reads the env-variable prefix from
 * the manifest first, then resolves home, then etc, then loads etc/system.properties into the
 * system properties, and only then resolves data and log, so that file can set them. Each
 * directory comes from a system property, then a PREFIX_NAME environment variable, then a default
 * that is created. Its canonical path is written back into the system property. Last,
 * framework.properties and its includes become the map handed to the framework factory.
 */
package ch.jm.osgi.container;

import ch.jm.osgi.container.util.SubstHelper;
import ch.jm.osgi.container.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

import org.osgi.framework.Constants;

/**
 * Finds the application's home directory and creates a Map from the
 * framework.properties file in the etc directory.
 * <p>
 * The application home directory is determined as follows:
 * <ol>
 * <li>check for the property <code>${app.home}</code></li>
 * <li>check for the environment variable <code>%SHORTNAME%_HOME</code></li>
 * </ol>
 * <p>
 * If neither is determined, an error is generated.
 * <p>
 * The <code>%SHORTNAME%</code> is read from the jar file's manifest with the key <code>Application-ShortName</code>. If
 * unset, <code>APP</code> is used.
 */
public class BootstrapConfiguration {
    private static final String SYSTEM_PROPERTIES = "system.properties";
    private static final String FRAMEWORK_PROPERTIES = "framework.properties";
    /**
     * The key is the literal text "${includes}" as written in framework.properties, not a
     * substituted variable.
     */
    private static final String INCLUDES_PROPERTY = "${includes}";
    private static final String MANIFEST = "/META-INF/MANIFEST.MF";

    private static final String DEFAULT_ENV_PREFIX = "APP";

    private static final String APP_HOME_PROP = "app.home";
    private static final String APP_ETC_PROP = "app.etc";
    private static final String APP_DATA_PROP = "app.data";
    private static final String APP_LOG_PROP = "app.log";

    private static final String SHUTDOWN_SOCKET_PORT_PROP = "app.shutdown.port";

    private static final String SHUTDOWN_SOCKET_FILE_PROP = "app.shutdown.port.file";

    private final boolean verbose;

    /**
     * Replaced by the upper-cased Application-ShortName from the manifest when present. Example:
     * "myapp" makes the variables MYAPP_HOME, MYAPP_ETC, MYAPP_DATA and MYAPP_LOG.
     */
    private String envPrefix = DEFAULT_ENV_PREFIX;

    private File appHome;
    private File etcDirectory;
    private File dataDirectory;
    private File logDirectory;

    /**
     * Remains null when etc holds no framework.properties file.
     */
    private Map<String, String> frameworkProperties;




    public BootstrapConfiguration(boolean verbose) throws IOException {
        this.verbose = verbose;
        init();
    }

    /**
     * Formats with MessageFormat, so {0} and {1} in the line are replaced by params, and only when
     * "-v" was given.
     */
    private void log(String line, Object... params) {
        if (verbose) {
            System.out.println(MessageFormat.format(line, params));
        }
    }

    private void init() throws IOException {
        InputStream in = getClass().getResourceAsStream(MANIFEST);
        if (in != null) {
            try {
                Manifest mf = new Manifest(in);
                String shortName = mf.getMainAttributes().getValue("Application-ShortName");
                if (Util.isNotBlank(shortName)) {
                    envPrefix = shortName.toUpperCase();
                }
            } finally {
                Util.closeQuietly(in);
            }
        }

        // Home must be resolved first, because the etc and data defaults are directories under it.
        determineApplicationHome();

        determineEtc();
        loadSystemProperties();
        // determine data and log directories after loading system properties in case they are set there
        determineData();
        determineLog();
        loadFrameworkProperties();
    }

    private void determineApplicationHome() throws IOException {
        // A system property takes precedence over the environment variable. A value that is set
        // but is not an existing directory throws IllegalArgumentException, which is unchecked.
        appHome = getDirectoryFromSystemProperty(APP_HOME_PROP);
        if (appHome == null) {
            String envVar = envPrefix + "_HOME";
            appHome = getDirectoryFromEnvironment(envVar);
        }
        if (appHome == null) {
            throw new FileNotFoundException("The application's home directory could not be determined. "
                    + "Please set either the " + APP_HOME_PROP + " system property or the " + envPrefix + "_HOME environment variable.");
        }
        log("Application Home Directory: {0}", appHome.getAbsolutePath());
        // The canonical home path is published so later property substitution and other code can
        // read app.home.
        System.setProperty(APP_HOME_PROP, appHome.getCanonicalPath());
    }

    private void determineEtc() throws IOException {
        etcDirectory = determineDirectory(APP_ETC_PROP, envPrefix + "_ETC", new File(appHome, "etc"));
        log("Application etc Directory: {0}", etcDirectory.getAbsolutePath());
    }

    private void determineData() throws IOException {
        dataDirectory = determineDirectory(APP_DATA_PROP, envPrefix + "_DATA", new File(appHome, "data"));
        log("Application Data Directory: {0}", dataDirectory.getAbsolutePath());
    }

    private void determineLog() throws IOException {
        // The log default lives under the data directory, not under home.
        logDirectory = determineDirectory(APP_LOG_PROP, envPrefix + "_LOG", new File(dataDirectory, "log"));
        log("Application Log Directory: {0}", logDirectory.getAbsolutePath());
    }

    /**
     * Order is system property, then environment variable, then the default. Only the default is
     * created, and an existing directory given by a property or variable is required.
     */
    private File determineDirectory(String property, String envVar, File defaultDirectory) throws IOException {
        File dir = getDirectoryFromSystemProperty(property);
        if (dir == null) {
            dir = getDirectoryFromEnvironment(envVar);
        }
        if (dir == null) {
            dir = defaultDirectory;
            // create default directory
            dir.mkdirs();
        }
        // Written back in every case, so ${app.etc}, ${app.data} and ${app.log} exist for the
        // substitution in the property files.
        System.setProperty(property, dir.getCanonicalPath());
        return dir;
    }

    private void loadSystemProperties() throws IOException {
        File systemPropsFile = new File(etcDirectory, SYSTEM_PROPERTIES);
        if (systemPropsFile.isFile()) {
            Properties props = loadProperties(systemPropsFile);
            SubstHelper.PropertyAccessor accessor = new SubstHelper.PropertiesPropertyAccessor(props);
            Enumeration<?> e = props.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // A system property that is already set wins over the file, though its value is
                // still substituted. Example: -Dfoo=1 with foo=2 in the file leaves foo as 1.
                String value = System.getProperty(name, props.getProperty(name));
                System.setProperty(name, SubstHelper.substVars(value, name, null, accessor));
            }
        }
    }

    private void loadFrameworkProperties() throws IOException {
        File frameworkPropsFile = new File(etcDirectory, FRAMEWORK_PROPERTIES);
        if (frameworkPropsFile.isFile()) {
            Properties props = loadProperties(frameworkPropsFile);

            // handle included URLs
            String includesProperty = (String) props.get(INCLUDES_PROPERTY);
            if (Util.isNotBlank(includesProperty)) {
                props.remove(INCLUDES_PROPERTY);
                // The tokenizer returns quotes and spaces as tokens (the true flag), so
                // nextLocation can keep quoted text together.
                StringTokenizer st = new StringTokenizer(includesProperty, "\" ", true);
                if (st.countTokens() > 0) {
                    String location;
                    do {
                        location = nextLocation(st);
                        if (location != null) {
                            // Locations resolve relative to framework.properties. They load into
                            // the same Properties, so an included file overrides keys of the main
                            // file, and a later include overrides an earlier one. Example:
                            // "a.properties b.properties" loads etc/a.properties, then
                            // etc/b.properties.
                            URL url = new URL(frameworkPropsFile.toURI().toURL(), location);
                            loadProperties(url, props);
                        }
                    } while (location != null);
                }
            }

            // default framework storage in the data directory
            frameworkProperties = new HashMap<>();
            SubstHelper.PropertyAccessor accessor = new SubstHelper.PropertiesPropertyAccessor(props);

            // Put in before the loop, so an org.osgi.framework.storage entry in the files replaces
            // this default.
            frameworkProperties.put(Constants.FRAMEWORK_STORAGE,
                    SubstHelper.substVars("${app.data}/cache", Constants.FRAMEWORK_STORAGE, null, accessor));

            // load all properties
            Enumeration<?> e = props.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String value = props.getProperty(name);
                frameworkProperties.put(name, SubstHelper.substVars(value, name, null, accessor));
            }

            // log the OSGi framework properties
            for (Map.Entry<String, String> entry : frameworkProperties.entrySet()) {
                String key = entry.getKey();
                // Only keys under org.osgi.framework are logged, not the whole map.
                if (key.startsWith("org.osgi.framework")) {
                    log("Framework Property {0}: {1}", key, entry.getValue());
                }
            }

        }
    }

    private Properties loadProperties(File propsFile) throws IOException {
        Properties props = new Properties();
        loadProperties(propsFile, props);
        return props;
    }

    private void loadProperties(File propsFile, Properties props) throws IOException {
        InputStream in = new FileInputStream(propsFile);
        try {
            props.load(in);
        } finally {
            Util.closeQuietly(in);
        }
    }

    /**
     * @throws IOException
     * @see #loadProperties(File)
     */
    private void loadProperties(URL propsFile, Properties props) throws IOException {
        InputStream in = propsFile.openStream();
        try {
            props.load(in);
        } finally {
            Util.closeQuietly(in);
        }
    }

    /**
     * Returns the next space-separated location, keeping text between double quotes together, or
     * null when the tokens are used up. Example: for a "b c", the first call reads "a" and stops
     * at the space; the second call switches the delimiters to the quote alone, reads "b c", and
     * returns it at the end of the input.
     */
    private static String nextLocation(StringTokenizer st) {
        String retVal = null;

        if (st.countTokens() > 0) {
            String tokenList = "\" ";
            StringBuffer tokBuf = new StringBuffer(10);
            boolean inQuote = false;
            boolean tokStarted = false;
            boolean exit = false;
            while (st.hasMoreTokens() && !exit) {
                // nextToken with a delimiter argument also changes the tokenizer's delimiters for
                // later calls, which lets a quote switch spaces off and back on.
                String tok = st.nextToken(tokenList);
                if (tok.equals("\"")) {
                    inQuote = !inQuote;
                    if (inQuote) {
                        tokenList = "\"";
                    } else {
                        tokenList = "\" ";
                    }

                } else if (tok.equals(" ")) {
                    if (tokStarted) {
                        retVal = tokBuf.toString();
                        tokStarted = false;
                        tokBuf = new StringBuffer(10);
                        exit = true;
                    }
                } else {
                    tokStarted = true;
                    // Trimmed, so spaces inside quotes at either end of a location are dropped.
                    tokBuf.append(tok.trim());
                }
            }

            // Handle case where end of token stream and
            // still got data
            if (!exit && tokStarted) {
                retVal = tokBuf.toString();
            }
        }

        return retVal;
    }


    /**
     * @return the appHome
     */
    public File getAppHome() {
        return appHome;
    }

    /**
     * @return the etcDirectory
     */
    public File getEtcDirectory() {
        return etcDirectory;
    }

    /**
     * @return the dataDirectory
     */
    public File getDataDirectory() {
        return dataDirectory;
    }

    /**
     * @return the logDirectory
     */
    public File getLogDirectory() {
        return logDirectory;
    }

    public File getBundlesDirectory() {
        return new File(getAppHome(), "bundles");
    }

    public Map<String, String> getFrameworkProperties() {
        return frameworkProperties;
    }

    public int getShutdownSocketPort() {
        int port;
        // Absent means "0", which enables the socket. Text that is not a number maps to -1, which
        // disables it.
        String portString = System.getProperty(SHUTDOWN_SOCKET_PORT_PROP, "0");
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException nfe) {
            port = -1;
        }
        return port;
    }

    public boolean isShutdownSocketEnabled() {
        return getShutdownSocketPort() >= 0;
    }

    public File getShutdownSocketFile() {
        File shutdownFile;
        // Without the property, the file is "port" in the data directory.
        String shutdownFilename = System.getProperty(SHUTDOWN_SOCKET_FILE_PROP, null);
        if (shutdownFilename == null) {
            shutdownFile = new File(getDataDirectory(), "port");
        } else {
            shutdownFile = new File(shutdownFilename);
        }
        return shutdownFile;
    }

    /**
     * Returns a directory taken from a system property
     *
     * @param propertyName the system property key
     * @return the system property's value, <code>null</code> if unset
     */
    private File getDirectoryFromSystemProperty(String propertyName) throws IOException {
        String home = System.getProperty(propertyName);
        // A blank value counts as unset, so the next source is tried.
        if (Util.isNotBlank(home)) {
            return toValidDirectory("System property " + propertyName, home);
        }
        return null;
    }

    /**
     * Returns a directory taken from an environment variable
     *
     * @param envVar the environment variable
     * @return the environment variable's value, <code>null</code> if unset
     */
    private File getDirectoryFromEnvironment(String envVar) throws IOException {
        String home = System.getenv(envVar);
        if (Util.isNotBlank(home)) {
            return toValidDirectory("Environment variable " + envVar, home);
        }
        return null;
    }

    /**
     * @param directory
     * @return the canonical directory
     * @throws IllegalArgumentException if the directory doesn't exist or isn't a directory
     * @throws IOException
     */
    private File toValidDirectory(String msgPrefix, String directory) throws IOException {
        // A relative path resolves against the working directory. Unlike the defaults, the
        // directory is not created.
        File result = new File(directory).getCanonicalFile();
        if (result.isDirectory()) {
            return result;
        } else {
            throw new IllegalArgumentException(msgPrefix + " is set but doesn't point to an existing directory: " + directory);
        }
    }
}
