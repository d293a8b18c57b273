// Stand-in for the HOMER platform's MetaKey: only the keys this bundle uses.
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum MetaKey {
    DEVICE_HARDWAREID,
    DEVICE_HARDWAREID2
}
