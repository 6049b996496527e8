/*
 * Static helpers: a blank-string test, a stream close that swallows IOException, and a fragment
 * test on a bundle's manifest headers.
 */
package ch.jm.osgi.container.util;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class Util {

    public static boolean isNotBlank(String s) {
        // Because of the trim, whitespace-only text counts as blank as well as null and empty.
        return s != null && !s.trim().isEmpty();
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * A fragment names its host in the Fragment-Host header.
     */
    public static boolean isFragment(Bundle bundle) {
        return bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null;
    }
}
