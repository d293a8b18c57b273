// Stand-in for the HOMER platform's DeviceType: the types this bundle uses and one other actuator.
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceType {
    MDC_AI_TYPE_ACTUATOR_SWITCH(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR),
    MDC_AI_TYPE_ACTUATOR_DIMMER(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR),
    MDC_AI_TYPE_SENSOR_WEATHER_RAIN(DeviceCategoryType.MDC_AI_TYPE_SENSOR);

    private final DeviceCategoryType categoryType;

    private DeviceType(DeviceCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public DeviceCategoryType getCategoryType() {
        return categoryType;
    }
}
