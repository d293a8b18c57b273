// Stand-in for the HOMER platform's DeviceProtocol: UNSPECIFIED, which this bundle serves, and one other.
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceProtocol {
    UNSPECIFIED,
    ZWAVE
}
