// Stand-in for the HOMER platform's EventBuilder: only the members this bundle calls.
package at.ac.ait.hbs.homer.core.common.event;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public final class EventBuilder {

    private EventBuilder() {
    }

    public static Event createDeviceMessageEvent(DBMessage message) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(EventProperties.DEVICE_MESSAGE.name(), message);
        return new Event(EventTopic.HOMECONTROL_DEVICE_MESSAGE.getTopic(), properties);
    }

    public static Event createDeviceStatusUpdateEvent(DBDevice device, DeviceMessageType deviceMessageType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(EventProperties.DEVICE.name(), device);
        properties.put(EventProperties.DEVICE_MESSAGE_TYPE.name(), deviceMessageType);
        return new Event(EventTopic.HOMECONTROL_DEVICE_STATUS_UPDATE.getTopic(), properties);
    }
}
