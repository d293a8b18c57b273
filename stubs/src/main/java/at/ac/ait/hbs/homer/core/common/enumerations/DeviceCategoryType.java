// Stand-in for the HOMER platform's DeviceCategoryType: the actuator category and one sensor category.
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceCategoryType {
    MDC_AI_TYPE_ACTUATOR,
    MDC_AI_TYPE_SENSOR
}
