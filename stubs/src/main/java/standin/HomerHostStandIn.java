// Plain stand-in for the HOMER platform, which is not rebuilt: it creates and wires
// OpenSprinklerHardware as the bundle's blueprint does, is its DataAccess (devices and messages in
// memory) and its EventAdmin (prints each posted event), runs the real Karaf scheduler, and reads
// commands from standard input.
package standin;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.hwabstraction.opensprinkler.OpenSprinklerHardware;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.karaf.scheduler.core.QuartzScheduler;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class HomerHostStandIn implements DataAccess, EventAdmin {

    private static final String USAGE = "commands: device ID TYPE PROTOCOL [HARDWAREID [HARDWAREID2]] | reading ID VALUE"
            + " | start | on ID | off ID | reload | trigger | status | stop | quit";

    // Filled by the command loop, read by the scheduler's thread as well
    private final List<DBDevice> devices = new CopyOnWriteArrayList<>();
    private final List<DBMessage> messages = new CopyOnWriteArrayList<>();

    private List<DBDevice> devices(Predicate<DBDevice> filter) {
        return devices.stream().filter(filter).collect(Collectors.toList());
    }

    @Override
    public List<DBMessage> getMessagesBetweenByDeviceId(long from, long to, Integer deviceId) {
        return messages.stream().filter(m -> deviceId.equals(m.getDeviceId()) && m.getTimestamp() >= from
                && m.getTimestamp() <= to).collect(Collectors.toList());
    }

    @Override
    public List<DBDevice> getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol deviceProtocol,
            DeviceCategoryType deviceCategoryType) {
        return devices(d -> d.getProtocol() == deviceProtocol && d.isCategoryType(deviceCategoryType));
    }

    @Override
    public List<DBDevice> getDevicesByDeviceType(DeviceType deviceType) {
        return devices(d -> d.isType(deviceType));
    }

    @Override
    public void postEvent(Event event) {
        StringBuilder properties = new StringBuilder();
        for (String name : event.getPropertyNames()) {
            properties.append(' ').append(name).append('=').append(event.getProperty(name));
        }
        System.out.println("event " + event.getTopic() + properties);
    }

    /**
     * OSGi's sendEvent delivers synchronously and returns once the handlers have run; here it does
     * the same as postEvent, so the event reaches no handler and is only printed.
     */
    @Override
    public void sendEvent(Event event) {
        postEvent(event);
    }

    private Event request(String id, DeviceMessageType deviceMessageType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(EventProperties.DEVICE.name(), devices(d -> d.getId().equals(Integer.valueOf(id))).get(0));
        properties.put(EventProperties.DEVICE_MESSAGE_TYPE.name(), deviceMessageType);
        return new Event(EventTopic.HOMECONTROL_DEVICE_REQUEST.getTopic(), properties);
    }

    /**
     * Arguments: URL PASSWORD HARDWAREID STATIONS, handed to the bundle's setters as strings.
     */
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.DEBUG);
        if (args.length < 4) {
            System.out.println("usage: URL PASSWORD HARDWAREID STATIONS");
            return;
        }

        HomerHostStandIn host = new HomerHostStandIn();
        Properties schedulerProperties = new Properties();
        schedulerProperties.setProperty("org.quartz.threadPool.threadCount", "2");
        QuartzScheduler scheduler = new QuartzScheduler(schedulerProperties);

        OpenSprinklerHardware hardware = new OpenSprinklerHardware();
        hardware.setUrl(args[0]);
        hardware.setPassword(args[1]);
        hardware.setHardwareId(args[2]);
        hardware.setStations(Integer.parseInt(args[3].trim()));
        hardware.setDataAccess(host);
        hardware.setEventAdmin(host);
        hardware.setScheduler(scheduler);

        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "device":
                        DBDevice device = new DBDevice(Integer.valueOf(words[1]), DeviceType.valueOf(words[2]),
                                DeviceProtocol.valueOf(words[3]));
                        device.setMetaValue(MetaKey.DEVICE_HARDWAREID, words.length > 4 ? words[4] : null);
                        device.setMetaValue(MetaKey.DEVICE_HARDWAREID2, words.length > 5 ? words[5] : null);
                        host.devices.add(device);
                        break;
                    case "reading":
                        DBMessage message = new DBMessage();
                        message.setDeviceId(Integer.valueOf(words[1]));
                        message.setData2(Double.parseDouble(words[2]));
                        message.setTimestamp(System.currentTimeMillis());
                        host.messages.add(message);
                        break;
                    case "start":
                        hardware.init();
                        break;
                    case "on":
                    case "off":
                        hardware.handleEvent(host.request(words[1], "on".equals(words[0])
                                ? DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON
                                : DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF));
                        break;
                    case "reload":
                        hardware.handleEvent(new Event(
                                EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE.getTopic(), new HashMap<>()));
                        break;
                    case "trigger":
                        // As Karaf's scheduler:trigger does, by the job's name
                        System.out.println("triggered: " + scheduler.trigger("rain-processing-trigger"));
                        break;
                    case "status":
                        System.out.println("stations " + hardware.getStationStatus() + ", rain delay "
                                + hardware.isRainDelay() + ", rain detected " + hardware.isRainDetected());
                        break;
                    case "stop":
                        hardware.destroy();
                        break;
                    case "quit":
                        scheduler.deactivate();
                        return;
                    default:
                        System.out.println(USAGE);
                }
            } catch (RuntimeException ex) {
                System.out.println(USAGE);
            }
        }
        scheduler.deactivate();
    }
}
