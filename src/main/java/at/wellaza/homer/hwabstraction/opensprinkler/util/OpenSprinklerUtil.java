/*
 * Stateless helper with one routine, the arithmetic mean of Double values.
 */
package at.wellaza.homer.hwabstraction.opensprinkler.util;

import java.util.Collection;

public final class OpenSprinklerUtil {

    private OpenSprinklerUtil() {
    }

    /**
     * The mean of the values. An empty collection gives 0.0.
     */
    public static double average(Collection<Double> values) {
        if (values.isEmpty()) {
            return 0.0d;
        }

        double sum = 0.0d;
        for (Double value : values) {
            sum += value;
        }

        // Size is at least 1 here because of the empty check; for example {1.0, 2.0, 6.0} gives
        // 9.0 / 3 = 3.0.
        return sum / values.size();
    }
}
