// Stand-in for the HOMER platform's DeviceMessageType: only the constants this bundle uses.
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceMessageType {
    MDC_AI_FLAG_SENSOR_SWITCH_ON,
    MDC_AI_FLAG_SENSOR_SWITCH_OFF
}
