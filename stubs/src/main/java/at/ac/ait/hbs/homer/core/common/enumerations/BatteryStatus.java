// Stand-in for the HOMER platform's BatteryStatus: only the constant this bundle uses.
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum BatteryStatus {
    NO_CONDITION_DETECTED
}
