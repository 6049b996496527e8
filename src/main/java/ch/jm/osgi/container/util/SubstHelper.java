/*
 * Expands ${name} references inside property values by recursion, looking names up through an
 * accessor interface that can wrap a Properties object or any other source. One map of the keys
 * being expanded is passed down the recursion, so a reference back to any of them is caught as a
 * cycle. The system properties are the fallback source.
 */
package ch.jm.osgi.container.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Replaces <code>${name}</code> references in property values.
 */
public class SubstHelper {
    private static final String DELIM_START = "${";
    private static final String DELIM_STOP = "}";

    /**
     * Looks a property up by name.
     */
    public interface PropertyAccessor {
        String getProperty(String name);
    }

    public static class PropertiesPropertyAccessor implements PropertyAccessor {
        private final Properties properties;

        public PropertiesPropertyAccessor(Properties properties) {
            this.properties = properties;
        }

        @Override
        public String getProperty(String name) {
            return properties.getProperty(name);
        }
    }

    /**
     * Replaces each <code>${name}</code> in the value with the accessor's value for name, or else
     * the system property, or else the empty string. Replaced values are substituted in turn. A
     * reference without a closing brace stays as it is.
     *
     * @param value the value to substitute
     * @param currentKey the key whose value this is
     * @param cycleMap the keys being substituted further up, or <code>null</code> at the top
     * @param accessor where the names are looked up first
     * @return the substituted value
     * @throws IllegalArgumentException if a reference leads back to a key being substituted
     */
    public static String substVars(String value, String currentKey, Map<String, String> cycleMap, PropertyAccessor accessor) {
        if (cycleMap == null) {
            cycleMap = new HashMap<>();
        }
        // Marks this key as in progress. The mark is removed at the end, so a later sibling
        // reference to the same name is not taken for a cycle.
        cycleMap.put(currentKey, currentKey);
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = value.indexOf(DELIM_START, pos)) >= 0) {
            int stop = value.indexOf(DELIM_STOP, start + DELIM_START.length());
            if (stop < 0) {
                // An unclosed ${ ends the scan, and everything from pos onward, including that ${,
                // is copied unchanged below.
                break;
            }
            String name = value.substring(start + DELIM_START.length(), stop);
            // With a=${b} and b=${a}, expanding a puts a in the map and recurses into b. That call
            // puts b, finds a already present and throws.
            if (cycleMap.containsKey(name)) {
                throw new IllegalArgumentException("Cycle detected in property substitution of key " + name);
            }
            String replacement = accessor.getProperty(name);
            if (replacement == null) {
                // An unknown name becomes empty, so "x${nope}y" yields "xy" when neither source
                // defines nope.
                replacement = System.getProperty(name, "");
            }
            result.append(value, pos, start);
            // The replacement is expanded before it is appended, with name as its key, so chains
            // like a=${b}, b=${c} resolve fully.
            result.append(substVars(replacement, name, cycleMap, accessor));
            pos = stop + DELIM_STOP.length();
        }
        result.append(value.substring(pos));
        cycleMap.remove(currentKey);
        return result.toString();
    }
}
