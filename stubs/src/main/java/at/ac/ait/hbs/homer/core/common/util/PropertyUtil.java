// Stand-in for the HOMER platform's PropertyUtil: only the member this bundle calls.
package at.ac.ait.hbs.homer.core.common.util;

public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * Trims a configuration value; null stays null.
     */
    public static String sanitizeValue(String value) {
        return value == null ? null : value.trim();
    }
}
