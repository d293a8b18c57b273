// Stand-in for the HOMER platform's EventProperties: the event property keys, used by their name().
package at.ac.ait.hbs.homer.core.common.event;

public enum EventProperties {
    DEVICE,
    DEVICE_MESSAGE_TYPE,
    DEVICE_MESSAGE
}
