// Stand-in for the HOMER platform's EventTopic: the two topics this bundle handles and the two it posts.
package at.ac.ait.hbs.homer.core.common.event;

public enum EventTopic {
    HOMECONTROL_DEVICE_REQUEST("at/ac/ait/hbs/homer/homecontrol/device/REQUEST"),
    HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE("at/ac/ait/hbs/homer/homecontrol/devices/CONFIGURATION_CHANGE"),
    HOMECONTROL_DEVICE_MESSAGE("at/ac/ait/hbs/homer/homecontrol/device/MESSAGE"),
    HOMECONTROL_DEVICE_STATUS_UPDATE("at/ac/ait/hbs/homer/homecontrol/device/STATUS_UPDATE");

    private final String topic;

    private EventTopic(String topic) {
        this.topic = topic;
    }

    /**
     * The OSGi event topic.
     */
    public String getTopic() {
        return topic;
    }
}
